/*
 * Keeps listeners in a singly linked list with no duplicates. Changes lock the instance, while
 * readers walk it without a lock through the volatile root and next fields.
 */
package com.velvovik.sdk.base

/**
 * A list of listeners walked from [root] through [Node.next]; a listener may remove itself while
 * the list is walked.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = root ?: run {
            root = node
            return
        }
        while (true) {
            // A value that is already listed (compared by equals) is not added twice.
            if (last.value == value) return
            last = last.next ?: break
        }
        last.next = node
    }

    @Synchronized
    fun remove(value: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == value) {
                // The removed node keeps its next, so a walk standing on it still reaches the
                // rest.
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
