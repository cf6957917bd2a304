/*
 * Immutable key of text, part and last, with value-based equals and hashCode so equal contents
 * find the same hash map entry.
 */
package app.asr;

import kotlin.jvm.internal.Intrinsics;

public final class LookupKey {
   public final String text;
   public final String part;
   public final int last;

   /**
    * The parameter order is text, last, part; text and part are both Strings, so passing them
    * swapped compiles without error.
    */
   public LookupKey(String text, int last, String part) {
      Intrinsics.checkNotNullParameter(text, "text");
      Intrinsics.checkNotNullParameter(part, "part");
      this.text = text;
      this.part = part;
      this.last = last;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LookupKey)) {
         return false;
      } else {
         LookupKey key = (LookupKey)other;
         if (!Intrinsics.areEqual(this.text, key.text)) {
            return false;
         } else if (!Intrinsics.areEqual(this.part, key.part)) {
            return false;
         } else {
            return this.last == key.last;
         }
      }
   }

   @Override
   public final int hashCode() {
      int textHash = this.text.hashCode();
      int partHash = this.part.hashCode();
      int last = this.last;
      // For example, text "a", part "b", last 1 give (97 * 31 + 98) * 31 + 1 = 96256.
      return (textHash * 31 + partHash) * 31 + last;
   }

   @Override
   public final String toString() {
      // toString labels the value Key( rather than LookupKey(.
      String text = this.text;
      String part = this.part;
      int last = this.last;
      StringBuilder builder = new StringBuilder();
      builder.append("Key(text=");
      builder.append(text);
      builder.append(", part=");
      builder.append(part);
      builder.append(", last=");
      builder.append(last);
      builder.append(")");
      return builder.toString();
   }
}
