/*
 * Copies a collection's elements into arrays the way Collection.toArray does, trusting the
 * iterator over the reported size. The first function returns a new array, or a shared empty one
 * when nothing is read. The second fills the caller's array when it is large enough and writes a
 * null after the last element; otherwise it builds a new array with the same component type. Both
 * grow by half when the iterator yields more than size promised, and trim the result when it
 * yields fewer.
 */
@file:JvmName("a_2")

package kotlin

import java.util.Arrays

/**
 * Shared zero-length result returned for empty input, so no allocation happens there.
 */
private val a = arrayOfNulls<Any>(0)

fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by half, capped near the maximum array size
                    var newSize = (next * 3 + 1) ushr 1
                    // For example, next = 4 gives 13 ushr 1 = 6. If the computed size is not above
                    // next, the cap is used instead, and the call fails when next is already at
                    // the cap.
                    if (newSize <= next) {
                        newSize = 2147483645
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator gave fewer elements than size, so the array is trimmed to the
                    // count actually read.
                    return Arrays.copyOf(result, next)
                }
                i = next
            }
        }
    }
    return a
}

@Suppress("UNCHECKED_CAST")
fun b(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) {
        throw NullPointerException()
    }
    val size = collection.size
    var i = 0
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // The caller's array is reused when it can hold size elements; otherwise a new one is
            // made by reflection so the runtime component type stays the same.
            var result: Array<Any?> = if (size <= array.size) {
                array
            } else {
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            while (true) {
                val next = i + 1
                result[i] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // grow by half, capped near the maximum array size
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        newSize = 2147483645
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // The null marks the end, since the caller's array may be longer than the
                    // elements written.
                    if (result === array) {
                        array[next] = null
                        return array
                    }
                    return Arrays.copyOf(result, next)
                }
                i = next
            }
        }
        // The reported size was nonzero but the iterator yielded nothing.
        if (array.size > 0) {
            array[0] = null
        }
    }
    return array
}
