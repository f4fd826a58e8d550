/*
 * Holds one mutable int that can be copied, duplicated, and written to or read from a stream as
 * four bytes.
 */
package unnamed;

import java.io.IOException;

final class ArrayFactory {
    private int value;

    ArrayFactory(int value) {
        this.value = value;
    }

    final int get() {
        return value;
    }

    final void set(int value) {
        this.value = value;
    }

    /**
     * Copies only the number, so later changes to other do not reach this box.
     */
    final void assign(ArrayFactory other) {
        value = other.value;
    }

    static final ArrayFactory encode(int value) {
        return new ArrayFactory(value);
    }

    static final ArrayFactory copyOf(ArrayFactory other) {
        return new ArrayFactory(other.value);
    }

    static final ArrayFactory[] createArray(int count, int value) {
        ArrayFactory[] result = new ArrayFactory[count];
        for (int i = 0; i < count; i++) {
            // A new box per slot, so setting one element leaves the others unchanged.
            result[i] = new ArrayFactory(value);
        }
        return result;
    }

    final void write(DataSink w) throws IOException {
        w.writeInt(value);
    }

    final void read(DataReader r) throws IOException {
        value = r.readInt();
    }

    public final String toString() {
        return String.valueOf(value);
    }
}
