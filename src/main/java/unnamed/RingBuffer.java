package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a ring (wrapping) buffer.  Also
 * providing read access to underlying data by implementing
 * <code>List</code>.
 * 
 * <p>Data in ring buffers will increment writes in a circular way,
 * and will "wrap" back to the beginning, overwriting any old values.
 * <code>RingBuffer</code> instances have a finite capacity, size
 * them empirically, since growing the buffer will not preserve the
 * order of the data in the old locations (but start a new
 * ring/iteration).
 * 
 */
public class RingBuffer<T> extends AbstractList<T> implements List<T>
{
  private int capacity;
  private int wraps;
  private int writeIndex;
  private int readStart;
  private Object[] elements;
  private int count;

  /**
   * Constructor, initializes the underlying data.
   * 
   * @param capacity maximum number of elements the buffer can hold
   * 
   * @throws IllegalArgumentException if capacity is less than zero
   */
  public RingBuffer(int capacity) 
  {
    // Zero is accepted here, but add then indexes an empty array and fails, so add needs a
    // capacity of at least 1.
    if (capacity < 0) {
      throw new IllegalArgumentException("Capacity " + capacity + " must be positive");
    }
    
    this.capacity = capacity;
    this.wraps  = 0;
    this.writeIndex = wraps;
    this.elements = new Object[capacity];
    this.count = 0;
  }

  /**
   * Changes the size of this ring buffer.  
   * WARNING if reducing the size of the ring some data loss occurs.  
   * WARNING - RESIZE CAUSS DATA ORDERING TO BE 
   * LOST.  ONLY "RESIZE" ONCE FOR ORDERED CONSUMPTION!
   * 
   * @param capacity maximum number of elements the buffer can hold
   * 
   * @throws IllegalArgumentException if capacity is less than zero
   */
  public void resize(int capacity) 
  {
    if (capacity < 0) {
      throw new IllegalArgumentException("Capacity " + capacity + " must be positive");
    }

    // copy currently valid data to new buffer
    int oldCapacity = this.capacity;
    int delta = capacity - oldCapacity;
    
    // if no resizing is needed, skip
    if (delta == 0) {
      return;
    }
    else 
    {
      Object[] tmp = new Object[capacity];
      int i = 0;
      int retain = Math.min(oldCapacity, capacity);
      // fix up the read indexes, if there is a difference due to shrinking/enlarging
      if (delta < 0 && oldCapacity == count) 
      {
        // we shrank while full, the oldest entries are dropped.
        this.readStart += -delta;
      }
      // we shrank below the current element count, the oldest entries are dropped.
      else if (delta < 0 && capacity < count) {
        this.readStart += count - capacity;
      }
      // This wraps the shifted start into the old array. It divides by the old capacity, so
      // resizing from zero throws ArithmeticException.
      this.readStart = this.readStart % oldCapacity;
      
      // copy in iteration order, since stored data may wrap
      // around the beginning of the array.
      for (T t : this) 
      {
        // The loop walks the old array with the old capacity and count, since those fields are
        // replaced only after it. For example, capacity 5 full with 1 to 5, resized to 3, moves
        // readStart by 2 and keeps 3, 4 and 5.
        if (i >= retain) {
          break;
        }
        tmp[i] = t;
        i++;
      }
      // reset stats and reference to enclosing array
      this.writeIndex = i % capacity; 
      // reset for data wrapped.
      if (i == capacity) 
      {
        // A full result gets wraps 1, so the next add sets readStart to 1. After slot 0 is
        // overwritten, slot 1 holds the oldest survivor.
        this.wraps = 1;
        this.readStart = 0;
      }
      // reset for no wrapping.
      else 
      {
        this.wraps = 0;
        this.readStart = 0;
      }
      this.count = i;
      this.elements = tmp;
      this.capacity = capacity;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * Adds a single elements to the buffer. 
   */
  @Override
  public boolean add(T t) 
  {
    // write to the next position
    elements[writeIndex] = t;
    // readStart takes wraps before this add updates it. Once the buffer is full, wraps is one past
    // the slot being written, which is where the oldest element sits after this write. For
    // example, capacity 3 holding a, b, c: adding d writes slot 0, readStart becomes 1, and
    // iteration gives b, c, d.
    this.readStart = this.wraps;
    this.writeIndex = (writeIndex + 1) % capacity;
    // count stops at capacity, because older elements are overwritten rather than counted.
    this.count = ++count >= capacity ? capacity : count;
    
    // update bookkeeping on the number of wraps completed
    if (count == capacity) {
      this.wraps = (wraps + 1) % capacity;
    }
    // always succeeds (no capacity restrictions, but also data is overwritten).
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   * Iterates over the ring buffer from oldest to newest elements.
   */
  @Override
  public Iterator<T> iterator() 
  {
    return new Iterator<T>() 
    {
      public int index = readStart;
      public int returned = 0;
            
      @Override
      public boolean hasNext() 
      {
        // Iteration returns count elements starting at readStart, wrapping at capacity.
        return returned < count;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T next() 
      {
        T t = (T) elements[index];
        index = (index + 1) % capacity;
        returned++;
        return t;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * {@inheritDoc}
   * 
   * Note this is # of elements, NOT maximum capacity.
   * @see getCapacity.
   */
  @Override
  public int size() 
  {
    return this.count;
  }
  
  /**
   * Return total capacity of buffer.
   * @return int maximum number of elements in buffer.
   */
  public int getCapacity()
  {
    return this.capacity;
  }
  
 /**
   * {@inheritDoc}
   * - Returns elements in order oldest to newest.
   */
  @SuppressWarnings("unchecked")
  @Override
  public T get(int index) 
  {
    // reject indexes past the current element count
    if(index >= count)
      throw new IndexOutOfBoundsException("Index out-of-bounds: " + index);
    // trivial calculation remaps index to actual location
    index = (this.readStart + index) % capacity;
    return (T) elements[index];
  }

  @Override
  public void clear() 
  {
    // The current capacity is kept; only contents and positions reset.
    this.wraps = 0;
    this.writeIndex = wraps;
    this.elements = new Object[capacity];
    this.count = 0;
    this.readStart = 0;
  }
}
