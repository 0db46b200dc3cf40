/*
 * An intrusive doubly linked list. Callers create SBListNode objects, each pointing back at its
 * owner, and link them in; the list only rewires prev/next and tracks head, tail and count. A node
 * has a single prev/next pair, so it can sit in one list at a time, and removal assumes the node
 * is currently in this list.
 */
package com.lanritor.SBGL;

public class SBList<T> {

    /**
     * Kept in step by the add and remove methods; clear resets it without walking the nodes.
     */
    int count;

    SBListNode<T> head = null;
    SBListNode<T> tail = null;

    SBListNode<T> getFirst()
    {
        return head;
    }

    SBListNode<T> getLast()
    {
        return tail;
    }

    void removeLast()
    {
        remove(getLast());
    }

    void removeFirst()
    {
        remove(getFirst());
    }

    /**
     * Only drops the ends; the old nodes keep their prev/next links, which addFirst and addLast
     * overwrite when a node is reused.
     */
    void clear()
    {
        head = null;
        tail = null;
        count = 0;
    }

    int size()
    {
        return count;
    }

    /**
     * Rewires the neighbours around node and detaches it. Head and tail move first, so removing
     * the only node leaves both null. count drops on each call, so the node must be in this list.
     */
    void remove(SBListNode node)
    {
        if (node == head)
            head = node.next;

        if (node == tail)
            tail = node.prev;

        SBListNode prev = node.prev;
        SBListNode next = node.next;

        if (prev != null) prev.next = next;
        if (next != null) next.prev = prev;

        node.prev = null;
        node.next = null;

        count--;
    }


    void add(SBListNode node)
    {
        addLast(node);
    }


    /**
     * The node's old links are overwritten, so a node detached elsewhere can be appended without
     * clearing it first.
     */
    void addLast(SBListNode node)
    {
        if (tail != null)
        {
            tail.next = node;
            node.next = null;
            node.prev = tail;
        }
        else
        {
            node.prev = null;
            node.next = null;
            head = node;
        }

        tail = node;

        count++;
    }

    void addFirst(SBListNode node)
    {
        if (head != null)
        {
            head.prev = node;
            node.next = head;
            node.prev = null;
        }
        else
        {
            node.prev = null;
            node.next = null;
            tail = node;
        }

        head = node;

        count++;
    }


    /**
     * Swaps the positions of two nodes of this list. The ends are fixed up first, and adjacent
     * nodes get their own path because the general swap would make each of them point at itself.
     */
    void exchange(SBListNode n1, SBListNode n2)
    {
        // handle same item
        if (n1 == n2)
           return;

        // handle head item
        if (n1 == head) head = n2; else
        if (n2 == head) head = n1;

        // handle tail item
        if (n1 == tail) tail = n2; else
        if (n2 == tail) tail = n1;

        // handle neighboring items

        if (n1.prev == n2 || n1.next == n2)
        {
            // make n1 the earlier of the two
            if (n1.prev == n2)
            {
                // For A X Y B with n1 = Y, the names are swapped so that n1 = X; the relinking
                // below then gives A Y X B.
                SBListNode temp = n1;
                n1 = n2;
                n2 = temp;
            }

            SBListNode n1_prev = n1.prev;
            SBListNode n2_next = n2.next;

            n1.prev = n2;
            n2.next = n1;

            if (n1_prev != null)
                n1_prev.next = n2;

            n2.prev = n1_prev;

            if (n2_next != null)
                n2_next.prev = n1;

            n1.next = n2_next;

            return;
        }


        // handle remaining cases

        SBListNode save_n1_next = n1.next;
        // Non-adjacent case: swap both link pairs, then point each new neighbour back at the node
        // now beside it.
        n1.next = n2.next;
        n2.next = save_n1_next;

        SBListNode save_n1_prev = n1.prev;
        n1.prev = n2.prev;
        n2.prev = save_n1_prev;

        if (n1.next != null) n1.next.prev = n1;
        if (n1.prev != null) n1.prev.next = n1;

        if (n2.next != null) n2.next.prev = n2;
        if (n2.prev != null) n2.prev.next = n2;

    }

    /**
     * Linear walk from head, so the cost grows with count.
     */
    boolean contains(SBListNode node)
    {
        SBListNode p = head;

        while (p != null)
        {
            if (p == node)
                return true;

            p = p.next;
        }

        return false;
    }

}
