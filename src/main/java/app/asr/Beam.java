/*
 * Holds one mutable candidate state: its text and partial piece, three int positions, word and
 * history lists, and separate float acoustic and double language scores. equals, hashCode and
 * toString cover all nine fields in one fixed order, so two beams with the same content compare
 * equal and hash alike. copy builds a new beam that shares the original's lists.
 */
package app.asr;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Beam {
   public String text;
   public String part;
   public int last;
   public int start;
   public int end;
   /**
    * words and history are stored as given, not copied, and List.equals compares them element by
    * element.
    */
   public List words;
   public List history;
   public float acoustic;
   public double language;

   public Beam(String text, String part, int last, int start, int end, List words, List history, float acoustic, double language) {
      Intrinsics.checkNotNullParameter(words, "words");
      Intrinsics.checkNotNullParameter(history, "history");
      this.text = text;
      this.part = part;
      this.last = last;
      this.start = start;
      this.end = end;
      this.words = words;
      this.history = history;
      this.acoustic = acoustic;
      this.language = language;
   }

   // Copies the beam; bit 0x80 of mask keeps its own acoustic score instead of the given one.
   public static Beam copy(Beam beam, float acoustic, int mask) {
      String text = beam.text;
      String part = beam.part;
      int last = beam.last;
      int start = beam.start;
      int end = beam.end;
      List words = beam.words;
      List history = beam.history;
      // For example, copy(b, 1.5f, 0) scores 1.5f, while copy(b, 1.5f, 0x80) keeps b.acoustic;
      // every other field comes from b.
      float newAcoustic = (mask & 0x80) != 0 ? beam.acoustic : acoustic;
      double language = beam.language;
      // Unlike the constructor, copy also passes text and part to Intrinsics.checkNotNullParameter.
      Intrinsics.checkNotNullParameter(text, "text");
      Intrinsics.checkNotNullParameter(part, "part");
      Intrinsics.checkNotNullParameter(words, "words");
      Intrinsics.checkNotNullParameter(history, "history");
      // The new beam gets the same words and history list objects, so changing one beam's lists
      // also changes the other's.
      return new Beam(text, part, last, start, end, words, history, newAcoustic, language);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Beam)) {
         return false;
      } else {
         Beam beam = (Beam)other;
         if (!Intrinsics.areEqual(this.text, beam.text)) {
            return false;
         } else if (!Intrinsics.areEqual(this.part, beam.part)) {
            return false;
         } else if (this.last != beam.last) {
            return false;
         } else if (this.start != beam.start) {
            return false;
         } else if (this.end != beam.end) {
            return false;
         } else if (!Intrinsics.areEqual(this.words, beam.words)) {
            return false;
         } else if (!Intrinsics.areEqual(this.history, beam.history)) {
            return false;
         } else if (Float.compare(this.acoustic, beam.acoustic) != 0) {
            return false;
         } else {
            return Double.compare(this.language, beam.language) == 0;
         }
      }
   }

   @Override
   public final String toString() {
      return "Beam(text=" + this.text + ", part=" + this.part + ", last=" + this.last + ", start=" + this.start + ", end=" + this.end + ", words=" + this.words + ", history=" + this.history + ", acoustic=" + this.acoustic + ", language=" + this.language + ")";
   }

   @Override
   public final int hashCode() {
      // All fields are public and mutable, so changing one after a beam goes into a hash set or
      // map leaves it in the wrong bucket.
      int result = this.text.hashCode();
      result = result * 31 + this.part.hashCode();
      result = result * 31 + this.last;
      result = result * 31 + this.start;
      result = result * 31 + this.end;
      result = result * 31 + this.words.hashCode();
      result = result * 31 + this.history.hashCode();
      result = result * 31 + Float.hashCode(this.acoustic);
      return result * 31 + Double.hashCode(this.language);
   }
}
