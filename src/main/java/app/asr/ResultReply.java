package app.asr;

import app.common.Constants;

import android.net.Uri;

import java.util.HashMap;

/**
 * Answers a pending call with a fixed reply chosen by kind.
 */
public final class ResultReply implements Runnable {
   public final int kind;
   public final R4.i_2 callback;

   public ResultReply(R4.i_2 callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final void run() {
      R4.i_2 callback = this.callback;
      // Kinds 0 to 4 answer null. Every other value, including 5, 6 and negatives, answers a new
      // empty HashMap.
      switch (this.kind) {
         case 0:
            callback.a(null);
            break;
         case 1:
            callback.a(null);
            break;
         case 2: {
            Uri uri = Constants.DEFAULT_URI;
            callback.a(null);
            break;
         }
         case 3: {
            Uri uri = Constants.DEFAULT_URI;
            callback.a(null);
            break;
         }
         case 4: {
            Uri uri = Constants.DEFAULT_URI;
            callback.a(null);
            break;
         }
         case 5:
            callback.a(new HashMap());
            break;
         case 6:
            callback.a(new HashMap());
            break;
         default:
            callback.a(new HashMap());
      }

   }
}
