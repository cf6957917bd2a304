/*
 * Delivers a fixed success reply to a Flutter MethodChannel.Result when run, chosen by kind: kinds
 * 0 to 4 answer null, and every other kind answers a new empty HashMap.
 */
package app.asr;

import app.common.Constants;

import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class ResultReply implements Runnable {
   public final int kind;
   public final MethodChannel.Result callback;

   public ResultReply(MethodChannel.Result callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final void run() {
      MethodChannel.Result callback = this.callback;
      // Kinds outside 0 to 6 fall to default and also get an empty map; a Result may be answered
      // only once, so each instance should run once.
      switch (this.kind) {
         case 0:
            callback.success(null);
            break;
         case 1:
            callback.success(null);
            break;
         case 2: {
            Uri uri = Constants.DEFAULT_URI;
            callback.success(null);
            break;
         }
         case 3: {
            Uri uri = Constants.DEFAULT_URI;
            callback.success(null);
            break;
         }
         case 4: {
            Uri uri = Constants.DEFAULT_URI;
            callback.success(null);
            break;
         }
         case 5:
            callback.success(new HashMap());
            break;
         case 6:
            callback.success(new HashMap());
            break;
         default:
            callback.success(new HashMap());
      }

   }
}
