/*
 * Exposes the backing f_2 as a collection view whose contains delegates to containsValue and whose
 * iterator is d_2 in mode 2. Adding is refused. A single removal finds an index with i() and
 * passes it to m(). Bulk remove and retain call c() on the backing before the AbstractCollection
 * defaults run.
 */
package o5;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMutableCollection;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class h_2 extends AbstractCollection implements Collection, KMutableCollection {
   public final f_2 s;

   public h_2(f_2 backing) {
      this.s = backing;
   }

   @Override
   public final boolean add(Object element) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      this.s.clear();
   }

   @Override
   public final boolean contains(Object element) {
      return this.s.containsValue(element);
   }

   @Override
   public final boolean isEmpty() {
      return this.s.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      return new d_2(this.s, 2);
   }

   @Override
   public final boolean remove(Object element) {
      f_2 backing = this.s;
      backing.c();
      // Removes at most one occurrence, at the single index that i returns; a negative index means
      // no match and nothing changes.
      int index = backing.i(element);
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

   @Override
   public final int size() {
      // The size comes from the backing's A field on every call.
      return this.s.A;
   }
}
