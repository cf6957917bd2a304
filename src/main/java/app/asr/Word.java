/*
 * Value type for a piece of text with int start and end, whose equals, hashCode and toString cover
 * all three fields.
 */
package app.asr;

import kotlin.jvm.internal.Intrinsics;

public final class Word {
   /**
    * text is mutable and part of hashCode, so changing it while the word sits in a hash set or map
    * breaks lookups.
    */
   public String text;
   public final int start;
   public final int end;

   public Word(String text, int start, int end) {
      Intrinsics.checkNotNullParameter(text, "text");
      this.text = text;
      this.start = start;
      this.end = end;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Word)) {
         return false;
      } else {
         Word word = (Word)other;
         if (!Intrinsics.areEqual(this.text, word.text)) {
            return false;
         } else if (this.start != word.start) {
            return false;
         } else {
            return this.end == word.end;
         }
      }
   }

   @Override
   public final int hashCode() {
      int textHash = this.text.hashCode();
      int startHash = Integer.hashCode(this.start);
      int endHash = Integer.hashCode(this.end);
      // For example, Word("a", 0, 1) hashes to (97 * 31 + 0) * 31 + 1 = 93218.
      return (textHash * 31 + startHash) * 31 + endHash;
   }

   @Override
   public final String toString() {
      String text = this.text;
      int start = this.start;
      int end = this.end;
      StringBuilder builder = new StringBuilder();
      builder.append("Word(text=");
      builder.append(text);
      builder.append(", start=");
      builder.append(start);
      builder.append(", end=");
      builder.append(end);
      builder.append(")");
      return builder.toString();
   }
}
