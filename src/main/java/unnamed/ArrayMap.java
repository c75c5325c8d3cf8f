package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A map backed by a list in insertion order. put appends rather than replaces, so a key may occur
 * more than once.
 */
public class ArrayMap<K,V> extends java.util.AbstractMap<K,V> {

   private static final String ARRAY_MAP_TAG = "utilArrayMap";
   
   static class ArrayMapEntry<K,V> implements java.util.Map.Entry<K,V> {
      public V value;
      public K key;
      
      public ArrayMapEntry(K key, V value){
         this.key = key;
         this.value = value;
      }
      
      @Override
      public K getKey() {
         return key;
      }

      @Override
      public V getValue() {
         return value;
      }

      @Override
      public V setValue(V object) {
         value = object;
         return value;
      }

      @Override
      public boolean equals(Object o){
         boolean b_equals = false;
         if(o instanceof java.util.Map.Entry){
            java.util.Map.Entry entry = (java.util.Map.Entry)o;
            // Matches any Map.Entry with equal key and value, so these entries compare equal to
            // other Map.Entry implementations with the same contents.
            b_equals = (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
                    && (value == null ? entry.getValue() == null : value
                    .equals(entry.getValue()));
         }
         return b_equals;
      }
      
      /*
       * Returns an integer which is the hash code of this map entry. The hash
       * code of a map entry <tt>e</tt> is equivalent to the following
       * expression:
       * 
       * <pre>
       * (e.getKey() == null ? 0 : e.getKey().hashCode())
       *    ^ (e.getValue() == null ? 0 : e.getValue().hashCode())
       * </pre>
       * 
       * @return this map's hash code.
       */
      @Override
      public int hashCode() {
          return (key == null ? 0 : key.hashCode())
                  ^ (value == null ? 0 : value.hashCode());
      }
      
      /**
       * Returns a string representation of this map entry, which is 
       * <tt>key + ":" + value</tt>
       * @return
       */
      @Override
      public String toString(){
         return key + ":" + value;
      }

   }
   
   /**
    * Created on the first entrySet call and then reused; it reads the list directly, so it always
    * reflects the current entries.
    */
   private java.util.Set<java.util.Map.Entry<K, V>> entrySetView = null;
   private List<java.util.Map.Entry<K,V>> entries = null;

   /**
    * Constructs a new empty {@code ArrayMap} instance.
    */
   public ArrayMap() {
      entries = new ArrayList<java.util.Map.Entry<K,V>>();
   }

   /**
    * Constructs a new instance of {@code ArrayMap} containing the mappings
    * from the specified Map.
    * 
    * @param map
    *            the Map of mappings to add.
    */
   public ArrayMap(Map<? extends K, ? extends V> map) {
      entries = new ArrayList<java.util.Map.Entry<K,V>>();
      // putAll goes through put, so entries are appended in the source map's iteration order.
      this.putAll(map);
   }

   /**
    * Constructs a new {@code ArrayMap} instance with the specified
    * capacity.
    * 
    * @param capacity
    *            the initial capacity of the backing list.
    */
   public ArrayMap(int capacity) {
      // ArrayList rejects a negative capacity with IllegalArgumentException.
      entries = new ArrayList<java.util.Map.Entry<K,V>>(capacity);
   }

   /*
    * @see java.util.AbstractMap#entrySet()
    */
   @Override
   public java.util.Set<java.util.Map.Entry<K, V>> entrySet() {
      if (entrySetView == null) {
         entrySetView = new java.util.AbstractSet<java.util.Map.Entry<K, V>>() {
            @Override
            public void clear() {
               // Clearing the view empties the map.
               entries.clear();
            }

            @Override
            public java.util.Iterator<java.util.Map.Entry<K, V>> iterator() {
               // The list iterator supports remove, which AbstractMap.remove uses, so a removal
               // deletes only the first matching entry.
               return entries.iterator();
            }

            @Override
            public int size() {
               // Size counts repeated keys separately.
               return entries.size();
            }
         };
      }
      return entrySetView;
   }

  /**
   * Appends a mapping of the specified key to the specified value.
   * 
   * @param key
   *            the key.
   * @param value
   *            the value.
   * @return the value that was added.
   */
   @Override
   public V put(K key, V value) {
      // AbstractMap.get and containsKey scan entries from the start, so get returns the earliest
      // value for a repeated key, in linear time.
      entries.add(new ArrayMapEntry<K,V>(key,value));
      return value;
   }
      
}
