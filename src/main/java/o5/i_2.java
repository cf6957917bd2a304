/*
 * A mutable, serializable set stored as the keys of an f_2. add goes through a(), contains through
 * containsKey, removal through h() and m(), and iteration through d_2 in mode 1. The static t
 * wraps f_2.F, and the no-arg constructor builds a fresh f_2 for its own use.
 */
package o5;

import kotlin.collections.AbstractMutableSet;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public final class i_2 extends AbstractMutableSet implements Serializable {
   /**
    * A shared instance built once over f_2.F, so every use of t sees the same backing.
    */
   public static final i_2 t;
   public final f_2 s;

   static {
      f_2 empty = f_2.F;
      t = new i_2(f_2.F);
   }

   public i_2(f_2 backing) {
      Intrinsics.checkNotNullParameter(backing, "backing");
      this.s = backing;
   }

   @Override
   public final boolean add(Object element) {
      // Reports true when a() returns a non-negative value and false otherwise.
      return this.s.a(element) >= 0;
   }

   @Override
   public final boolean addAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.s.c();
      // After c(), the inherited addAll calls add for each element and reports whether any call
      // returned true.
      return super.addAll(elements);
   }

   @Override
   public final void clear() {
      this.s.clear();
   }

   @Override
   public final boolean contains(Object element) {
      return this.s.containsKey(element);
   }

   @Override
   public final int getSize() {
      return this.s.A;
   }

   @Override
   public final boolean isEmpty() {
      return this.s.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      return new d_2(this.s, 1);
   }

   @Override
   public final boolean remove(Object element) {
      f_2 backing = this.s;
      backing.c();
      int index = backing.h(element);
      // A negative index from h means the element is absent, and the set is left unchanged.
      if (index < 0) {
         return false;
      }
      backing.m(index);
      return true;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.s.c();
      return super.removeAll(elements);
   }

   @Override
   public final boolean retainAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.s.c();
      return super.retainAll(elements);
   }

   public i_2() {
      this(new f_2());
   }
}
