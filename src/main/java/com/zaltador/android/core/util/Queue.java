/*
 * Fixed-capacity FIFO ring buffer of objects. put writes at tail and get removes from head, and
 * each index wraps to 0 at the end of the array. The size count tells full from empty, since head
 * equals tail in both states. push and pop are aliases of put and get, so the order stays first-in
 * first-out.
 */
package com.zaltador.android.core.util;

/***
 * Note that operations are fast only when the internal array size is not exceeded. Otherwise
 * we do not change (i.e. grow) the size but reject the operation (by throwing an exception).
 * One should size a queue appropriately. 
 ***/

public class Queue {
  
  public static final byte DEFAULT_SIZE = 10;

  /**
   * Index of the oldest element, the next one get returns.
   */
  private int head;
  /**
   * Index of the slot the next put writes.
   */
  private int tail;
  private int size;
  private String name;
  
  private Object[] queue;
  
  /**
   * This field is static, so setDebug switches tracing for every queue.
   */
  private static boolean DEBUG = false;
  
  public Queue(String name) {
    this(name,DEFAULT_SIZE);
  }
  
  public Queue(String name, int msize) {
    
    this.head = 0;
    this.tail = 0;
    this.size = 0;
    this.queue = null;
    
    if (msize < 2) throw new IllegalArgumentException("capacity < 2");
    this.queue = new Object[msize];
    this.name = name;
    
  }
  
  public Queue(int msize) {  
    this(null,msize);
  }  
  
  public Queue() {
    this(DEFAULT_SIZE);
  }
  
  void setDebug(boolean b) {
    DEBUG = b;
  }
  
  public int size() {
    return this.size;
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public int getCapacity() {
    return this.queue.length; 
  }
  
  public boolean isEmpty () {
    if (this.size == 0)
      return true;
    else
      return false;
  }
  
  public boolean isFull () {
    if (this.size == this.queue.length)
      return true;
    else
      return false;
  }
  
  public void clear () {
    for (int i=0;i<this.queue.length;i++) {
      this.queue[i] = null;
    }
    this.size = 0;
    this.tail = 0;
    this.head = 0;
  }
  
  public Object pop () {
    return this.get();
  }
  
  public Object get () {
    Object obj;
    try {
      if (this.isEmpty()) throw new IndexOutOfBoundsException("queue is empty");
      obj = this.queue[this.head];
      // Clearing the slot drops the queue's reference, so the object can be collected.
      this.queue[this.head] = null;
      this.head++;
      if (this.head==this.queue.length) this.head=0;
      // Example: with capacity 3 and one item at index 2, head wraps to 0, matches tail 0, and
      // both reset.
      if (this.head == this.tail) { // queue is now empty, reset indices
        this.head = 0;
        this.tail = 0;
      }
      this.size--;
    }
    finally {    
      // Runs even when the empty-queue exception is thrown.
      if (DEBUG) System.out.println("get(): head, tail: " + this.head + ", " + this.tail);
    }
    return obj;
  }
  
  public void push(Object obj) {
    this.put(obj);
  }
  
  public void put(Object obj) {
    if (this.isFull()) throw new IndexOutOfBoundsException("queue is full");
    try {
      this.queue[this.tail++] = obj; // increment value after assignment
      this.size++;
      if (this.tail==this.queue.length) this.tail=0;
    }
    finally {
      if (DEBUG) System.out.println("put(): head, tail: " + this.head + ", " + this.tail);
    }
  }
  
}
