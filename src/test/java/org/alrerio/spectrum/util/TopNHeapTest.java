/*
 * Tests TopNHeap, a bounded heap of int key and value pairs that keeps the entries with the
 * largest keys. It holds the smallest kept key at its root and iterates over values, with removal
 * through the iterator.
 */
package org.alrerio.spectrum.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class TopNHeapTest {
    /**
     * Collects the values the iterator yields and sorts them, since heap order is not sorted
     * order.
     */
    private static List<Integer> sorted(TopNHeap heap) {
        List<Integer> values = new ArrayList<>();
        for (int value : heap) {
            values.add(value);
        }
        Collections.sort(values);
        return values;
    }

    @Test
    public void keepsTheLargestOffered() {
        TopNHeap heap = new TopNHeap(3);
        // A fixed seed keeps the shuffle, and so the offer order, the same on every run.
        Random random = new Random(7);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        for (int key : order) {
            heap.offer(key, key);
        }
        assertEquals(List.of(47, 48, 49), sorted(heap));
        assertFalse(heap.offer(10, 10));
        // a key equal to the smallest kept one replaces it
        assertTrue(heap.offer(47, 100));
        assertEquals(List.of(48, 49, 100), sorted(heap));

        heap.clear();
        assertFalse(heap.iterator().hasNext());
        // A capacity of zero accepts nothing, and a negative one is refused.
        assertFalse(new TopNHeap(0).offer(1, 1));
        assertThrows(IllegalArgumentException.class, () -> new TopNHeap(-1));
    }

    @Test
    public void iteratorRemovesAndKeepsHeapOrder() {
        TopNHeap heap = new TopNHeap(5);
        for (int i = 1; i <= 5; i++) {
            heap.offer(i, i);
        }
        Iterator<Integer> it = heap.iterator();
        // Before any call to next there is no element to remove.
        assertThrows(IllegalStateException.class, it::remove);
        while (it.hasNext()) {
            if (it.next() % 2 == 0) {
                it.remove();
            }
        }
        assertEquals(List.of(1, 3, 5), sorted(heap));
        // the smallest is still at the root: offering 4 pushes out 1
        heap.offer(4, 4);
        heap.offer(6, 6);
        heap.offer(7, 7);
        assertEquals(List.of(3, 4, 5, 6, 7), sorted(heap));

        // removing 11 moves the last element, 4, up past the slot of 10, which was visited
        heap = new TopNHeap(7);
        for (int value : new int[]{1, 10, 2, 11, 12, 3, 4}) {
            heap.offer(value, value);
        }
        // Every value must be seen exactly once while the iterator removes, so a removal may
        // neither skip nor repeat an element.
        List<Integer> seen = new ArrayList<>();
        it = heap.iterator();
        while (it.hasNext()) {
            int value = it.next();
            seen.add(value);
            if (value == 11 || value == 4) {
                it.remove();
            }
        }
        Collections.sort(seen);
        assertEquals(List.of(1, 2, 3, 4, 10, 11, 12), seen);
        assertEquals(List.of(1, 2, 3, 10, 12), sorted(heap));
    }
}
