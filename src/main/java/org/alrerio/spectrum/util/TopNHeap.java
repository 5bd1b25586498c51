package org.alrerio.spectrum.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Keeps track of the largest n elements offered with an index.
 */
public final class TopNHeap implements Iterable<Integer> {
    /**
     * Min-heap on keys with values kept in step, so keys[0] is always the smallest of the retained
     * top n.
     */
    private final float[] keys;
    private final int[] values;
    private int size;

    @Override
    public Iterator<Integer> iterator() {
        return newIterator();
    }

    /**
     * Constructs a new heap.
     */
    public TopNHeap(int capacity) {
        // Zero is accepted; offer then always returns false.
        if (capacity < 0) throw new IllegalArgumentException("capacity must be positive");
        keys = new float[capacity];
        values = new int[capacity];
        size = 0;
    }

    /**
     * Removes all entries from the heap.
     */
    public void clear() {
        size = 0;
    }

    public HeapIterator newIterator() {
        return new HeapIterator();
    }

    /**
     * Offers an element, returning true if it was inserted in the heap.
     */
    public boolean offer(float key, int value) {
        if (size == keys.length) {
            // A key equal to the current minimum still replaces it, so among ties the later offer
            // wins.
            if (keys.length == 0 || key < keys[0]) return false;
            removeAt(0);
        }
        keys[size] = key;
        values[size] = value;
        // siftUp runs before size++, so it sees the new element at the last slot and leaves
        // siftDown bounds unchanged.
        siftUp(size);
        size++;
        return true;
    }

    /**
     * Number of values allowed in the collection.
     */
    public int capacity() {
        return keys.length;
    }

    /**
     * Iterates over the stored values in heap order and supports removal.
     */
    private final class HeapIterator implements Iterator<Integer> {
        private int position = -1;
        private boolean canRemove = false;

        @Override
        public Integer next() {
            return nextItem();
        }

        @Override
        public boolean hasNext() {
            // Reads size live, so removals through the iterator shrink the range.
            return position < size - 1;
        }

        public Integer nextItem() {
            if (!hasNext()) throw new NoSuchElementException();
            canRemove = true;
            position++;
            return values[position];
        }

        @Override
        public void remove() {
            if (!canRemove) throw new IllegalStateException();
            canRemove = false;
            removeAt(position);
            // removeAt moves the last element into this slot, so the position is stepped back to
            // visit it next.
            position--;
        }
    }

    /**
     * Fills the gap with the last element, then sifts down; if it did not move down it may need to
     * move up instead.
     */
    private void removeAt(int index) {
        size--;
        float key = keys[size];
        int value = values[size];
        keys[index] = key;
        values[index] = value;
        siftDown(index);
        // Comparison is on keys, so if a different element with the same key ended up here, siftUp
        // runs too, which is harmless.
        if (key == keys[index]) {
            siftUp(index);
        }
    }

    private void siftUp(int index) {
        float key = keys[index];
        int value = values[index];
        while (index > 0) {
            int parent = (index - 1) / 2;
            float parentKey = keys[parent];
            int parentValue = values[parent];
            if (parentKey <= key) break;
            keys[index] = parentKey;
            values[index] = parentValue;
            index = parent;
        }
        keys[index] = key;
        values[index] = value;
    }

    private void siftDown(int index) {
        float key = keys[index];
        int value = values[index];
        while (true) {
            int left = index * 2 + 1;
            if (left >= size) break;
            int right = left + 1;
            int child = right < size && keys[right] < keys[left] ? right : left;
            if (key <= keys[child]) break;
            keys[index] = keys[child];
            values[index] = values[child];
            index = child;
        }
        keys[index] = key;
        values[index] = value;
    }
}
