package org.alrerio.spectrum.util;

import java.util.ArrayDeque;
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
        // Elements that a removal moved up into slots already visited; they are returned after the
        // array, and the last one returned from here is removed by its key and value.
        private final ArrayDeque<Float> movedKeys = new ArrayDeque<>();
        private final ArrayDeque<Integer> movedValues = new ArrayDeque<>();
        private float lastMovedKey;
        private Integer lastMovedValue;

        @Override
        public Integer next() {
            return nextItem();
        }

        @Override
        public boolean hasNext() {
            // Reads size live, so removals through the iterator shrink the range.
            return position < size - 1 || !movedValues.isEmpty();
        }

        public Integer nextItem() {
            if (!hasNext()) throw new NoSuchElementException();
            canRemove = true;
            if (position < size - 1) {
                position++;
                return values[position];
            }
            lastMovedKey = movedKeys.poll();
            lastMovedValue = movedValues.poll();
            return lastMovedValue;
        }

        @Override
        public void remove() {
            if (!canRemove) throw new IllegalStateException();
            canRemove = false;
            if (lastMovedValue != null) {
                int index = 0;
                while (keys[index] != lastMovedKey || values[index] != lastMovedValue) index++;
                removeAt(index);
                return;
            }
            float movedKey = keys[size - 1];
            int movedValue = values[size - 1];
            removeAt(position);
            // removeAt moves the last element into this slot. If it sifted up into a visited slot,
            // a visited parent now stands here and the element is kept for later; otherwise the
            // position is stepped back to visit this slot next.
            if (position < size && keys[position] > movedKey) {
                movedKeys.add(movedKey);
                movedValues.add(movedValue);
            } else {
                position--;
            }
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
