package com.zaltador.core.io;

import com.zaltador.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class will inspect the serial port and read available streams
 * into a queue.  The client may inspect this queue periodically using
 * the get() method.
 */
public final class SerialReader
implements Runnable {
  
  /************************************************************************************
   * STATIC DATA
   ************************************************************************************/

  /** this class's log tag */
  private static final String LOGTAG = SerialReader.class.getSimpleName();

  /************************************************************************************
   * INSTANCE DATA
   ************************************************************************************/

  private InputStream is;
  /**
   * Bounded by the capacity given to the constructor; add() throws IllegalStateException once
   * full, which ends the reading loop.
   */
  private final Queue<Byte> queue;
  private volatile boolean running = true;



  /************************************************************************************
   * CONSTRUCTOR / START / CANCEL
   ************************************************************************************/

  /**
   * set the underlying input stream and the default capacity of the backing queue
   * @param is the input stream to read bytes from 
   */
  public SerialReader(final InputStream is) {
    // Default queue capacity of 1024 bytes.
    this(is, 1024);
  }

  /**
   * set the underlying input stream and the desired capacity of the backing queue
   * @param is the input stream to read bytes from 
   * @param capacity the size of the desired queue
   */
  public SerialReader(final InputStream is, final int capacity) {
    this.is = is;
    queue = new ArrayBlockingQueue<Byte>(capacity);
  }

/**
 * stops the reading loop
 */
public void cancel() {
    // Only checked between reads, so a reader blocked in read() stays blocked until a byte arrives
    // or the stream ends.
    this.running = false;
}

  
  
  /************************************************************************************
   * IMPLEMENTATION
   ************************************************************************************/

  /**
   * returns the number of elements in the queue
   * @return the number of elements in the queue
   */
  public int size() {
    return queue.size();
  }

  /**
   * flush the underlying queue
   */
  public void flush() {
    synchronized(queue) {
      queue.clear();
    }
  }



  /**
   * get the next available byte from the internal queue.  Returns immediately if the Queue is 
   * not empty, otherwise blocks until an element is available.
   *
   * @param timeoutMsecs specifies the maximum time to block, in milliseconds
   * @return the next byte in the stream
   * @throws InterruptedException if the timeout is exceeded or the reader was canceled
   */
  public byte get(final long timeoutMsecs)
  throws InterruptedException {
    // Waiters and the reader loop both lock the queue itself, so notify() in run() wakes a thread
    // waiting here.
    synchronized(queue) {
      while (queue.isEmpty()) {
        final long beforeTime = System.currentTimeMillis();
        queue.wait(timeoutMsecs);
        // Any single wait that lasts the full timeout ends the call; the timeout restarts on each
        // pass of the loop rather than covering the whole call.
        if ((System.currentTimeMillis() - beforeTime) >= timeoutMsecs)
          throw new InterruptedException("Timeout");
        // cancel() does not notify, so a cancel is only seen after the next wake-up or timeout.
        if (!running)
          throw new InterruptedException("Canceled");
      }
      // Non-null because the loop exits only while holding the lock with the queue non-empty.
      return queue.poll();
    }
  }


  /**
   * read the data from the underlying input stream and place it into the internal Queue.  This method will not exit
   * until the reader is canceled, the input stream ends or an error occurs.
   */
  public void run() {
    Log.i(LOGTAG, "**** STARTING");
    try {
      while (running) {
        // Blocks until a byte arrives; returns 0..255, or -1 at end of stream.
        final int i = is.read();
        
        // if we reach the end of the stream, throw an exception to end streaming
        if (i < 0)
          throw new IOException("EOF");

        synchronized(queue) {
          // The cast keeps the low 8 bits, so 200 is queued as -56; callers must mask with 0xFF to
          // get 200 back.
          queue.add((byte) i);
          queue.notify();
        }
      }
    }
    catch(final Throwable t) {
      // Every failure, including EOF and a full queue, ends the thread after printing the trace;
      // nothing is rethrown.
      t.printStackTrace();
    }
    finally {
      Log.i(LOGTAG, "**** ENDING");
    }
  }
}
