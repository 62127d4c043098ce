/*
 * Acts as a growable int stack; internalArray is exposed directly but holds valid values only
 * below size.
 */
package com.tencent.xcast

class PreAllocIntArray {

    companion object {
        private const val INIT_CAPACITY = 8
    }

    var internalArray: IntArray = IntArray(INIT_CAPACITY)
        private set
    private var _size: Int = 0
    val size: Int get() = _size

    fun add(value: Int) {
        val existSize = _size
        if (internalArray.size == existSize) {
            // Doubles capacity when full; the ninth add grows the array from 8 to 16.
            internalArray = internalArray.copyOf(existSize shl 1)
        }
        internalArray[_size++] = value
    }

    fun removeLast(): Int {
        // Callers must ensure size is above zero; the slot is not cleared.
        return internalArray[--_size]
    }

    fun clear() {
        _size = 0
        // Shrinks a grown array back to 8 slots so memory is returned.
        if (internalArray.size != INIT_CAPACITY) {
            internalArray = IntArray(INIT_CAPACITY)
        }
    }
}
