/*
 * A link cell for SBList that carries a reference to the object it stands for.
 */
package com.lanritor.SBGL;

public class SBListNode<T>
{
    T owner;
    SBListNode<T> prev;
    SBListNode<T> next;

    SBListNode(T owner)
    {
        this.owner = owner;
    }
}
