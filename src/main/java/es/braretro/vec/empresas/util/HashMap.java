/*
 * Insertion-ordered map kept as a growable two-column array of key/value pairs that is searched
 * linearly. put appends without looking for an existing key, so get and containsKey see the
 * earliest entry for a key, while values returns every stored entry. All methods except size and
 * clear are synchronized on the instance.
 */
package es.braretro.vec.empresas.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class HashMap<K,V> {

    private static final int INITIAL_SIZE = 20;

    private static final int INCREMENT = 10;

    /**
     * Row i holds the key in column 0 and the value in column 1; only rows below index are in use.
     */
    private Object[][] map;

    /**
     * Count of stored pairs, which is also the next free row.
     */
    private int index;

    private int mapSize;


    public HashMap(){

        map = (Object[][]) Array.newInstance(Object.class, new int[]{INITIAL_SIZE,2});
        mapSize = INITIAL_SIZE;

    }


    public synchronized void put(K key, V value){

        // A full array grows by INCREMENT rows and the existing pairs are copied over: the 21st
        // put turns 20 rows into 30.
        if (index == mapSize){

            Object[][] tmp = (Object[][]) Array.newInstance(Object.class, new int[]{mapSize + INCREMENT,2});

            for (int i = 0; i < mapSize; i++){

                tmp[i][0] = map[i][0];
                tmp[i][1] = map[i][1];

            }
            map = tmp;
            mapSize = mapSize + INCREMENT;

        }
        map[index][0] = (Object) key;
        map[index][1] = (Object) value;
        index++;

    }


    public synchronized V get(K key){

        Object value = null;

        for (int i = 0; i < index; i++){

            // equals is called on each stored key, so lookups need non-null keys in the map; a
            // null argument matches nothing.
            if (map[i][0].equals((Object) key)){

                value = map[i][1];
                break;

            }

        }

        return (V) value;

    }


    public synchronized Set<K> keySet(){

        // LinkedHashSet keeps insertion order and collapses repeated keys into one.
        LinkedHashSet<K> result = new LinkedHashSet<K>();
        for (int i = 0; i < index; i++){

            result.add((K) map[i][0]);

        }
        return result;

    }


    public synchronized Collection<V> values(){

        ArrayList<V> result = new ArrayList<V>();
        for (int i = 0; i < index; i++){

            result.add((V) map[i][1]);

        }
        return result;

    }


    public synchronized boolean containsKey(K key){

        boolean result = false;
        for (int i = 0; i < index; i++){

            if (map[i][0].equals((Object) key)){

                result = true;
                break;

            }

        }
        return result;

    }


    public synchronized boolean containsValue(V value){

        boolean result = false;
        for (int i = 0; i < index; i++){

            // A null stored value matches only a null argument.
            if (map[i][1] == null ? value == null : map[i][1].equals((Object) value)){

                result = true;
                break;

            }

        }
        return result;

    }


    public int size(){

        return index;

    }


    public void clear(){

        // References are cleared so the objects can be collected; the array keeps its grown
        // capacity.
        for (int i = 0; i < index; i++){

	    map[i][0] = null;
	    map[i][1] = null;

        }
	index = 0;

    }

}
