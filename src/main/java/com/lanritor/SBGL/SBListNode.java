package com.lanritor.SBGL;

/**
 * Link cell for one list. owner is the object the node stands for.
 */
public class SBListNode<T>
{
    T owner;
    SBListNode prev;
    SBListNode next;

    SBListNode(T owner)
    {
        this.owner = owner;
    }
}
