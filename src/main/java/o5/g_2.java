/*
 * Exposes the backing f_2 as a set that can be read and removed from, with the mode choosing
 * entries or keys. Queries, size, clear and iteration go to the backing directly, and adding
 * through the view is refused. Single removals call c() on the backing, look up an index with h()
 * and pass it to m(). Bulk remove and retain call c() and then fall back to the inherited
 * implementations.
 */
package o5;

import kotlin.collections.AbstractMutableSet;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

// Mode 0 views the backing map's entries, any other mode its keys.
public final class g_2 extends AbstractMutableSet {
   public final int s;
   public final f_2 t;

   public g_2(f_2 backing, int mode) {
      this.s = mode;
      this.t = backing;
   }

   @Override
   public final boolean add(Object element) {
      // Both branches throw UnsupportedOperationException; in entry mode an argument that is not a
      // Map.Entry fails the cast with ClassCastException first.
      switch (this.s) {
         case 0:
            Intrinsics.checkNotNullParameter((Map.Entry)element, "element");
            throw new UnsupportedOperationException();
         default:
            throw new UnsupportedOperationException();
      }
   }

   @Override
   public final boolean addAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      this.t.clear();
   }

   @Override
   public final boolean contains(Object element) {
      if (this.s == 0) {
         // An element that is not a Map.Entry counts as not contained, rather than as an error.
         if (!(element instanceof Map.Entry)) {
            return false;
         }
         Map.Entry entry = (Map.Entry)element;
         Intrinsics.checkNotNullParameter(entry, "element");
         return this.t.f(entry);
      }
      return this.t.containsKey(element);
   }

   @Override
   public boolean containsAll(Collection elements) {
      if (this.s == 0) {
         Intrinsics.checkNotNullParameter(elements, "elements");
         return this.t.e(elements);
      }
      // Key mode uses the inherited check, which calls contains for each element.
      return super.containsAll(elements);
   }

   @Override
   public final int getSize() {
      // The size is the backing's A field, read on every call.
      return this.t.A;
   }

   @Override
   public final boolean isEmpty() {
      return this.t.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      if (this.s == 0) {
         // Both modes iterate through d_2 over the same backing, and only the int argument
         // differs.
         return new d_2(this.t, 0);
      }
      return new d_2(this.t, 1);
   }

   @Override
   public final boolean remove(Object element) {
      if (this.s == 0) {
         boolean removed = false;
         // An element that is not a Map.Entry leaves the backing unchanged and returns false.
         if (element instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry)element;
            Intrinsics.checkNotNullParameter(entry, "element");
            f_2 backing = this.t;
            backing.c();
            int index = backing.h(entry.getKey());
            if (index >= 0) {
               Object[] values = backing.t;
               Intrinsics.checkNotNull(values);
               // Only removes when the stored value matches too
               if (Intrinsics.areEqual(values[index], entry.getValue())) {
                  backing.m(index);
                  removed = true;
               }
            }
         }
         return removed;
      }

      f_2 backing = this.t;
      backing.c();
      // A negative index from h means the key is absent, so nothing is removed.
      int index = backing.h(element);
      if (index < 0) {
         return false;
      }
      backing.m(index);
      return true;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.t.c();
      return super.removeAll(elements);
   }

   @Override
   public final boolean retainAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.t.c();
      return super.retainAll(elements);
   }
}
