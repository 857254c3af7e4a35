/*
 * Keeps elements in memory as a first-in-first-out queue over a synchronized ArrayList, with the
 * head at index 0. Adds go to the tail and removals take index 0, so each removal shifts the
 * remaining elements. Index-based peeks plus batch peek and remove let a caller read several head
 * elements and drop them once handled. isFull compares the size with the capacity, and callers
 * check it before adding.
 */
package com.fenvetix.msc.common.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列，应用于内存
 */
public class FenvetixMessageQueue<E> implements Queue<E> {
	
	private static final Logger logger = LoggerFactory.getLogger(FenvetixMessageQueue.class);
	
	/**队列容度**/
	private final int capacity;
	
	/**内部消息队列容器**/
	private List<E> container = null;
	
	public FenvetixMessageQueue(int capacity){
		this.capacity = capacity;	
		// The capacity here only sizes the initial array. synchronizedList makes each single call
		// atomic, but a sequence such as size-then-remove is not atomic as a whole.
		container = Collections.synchronizedList(new ArrayList<E>(this.capacity));
	}

	public boolean isFull(){
		int currentSize = this.size();
		// The >= means a capacity of 0 counts as full even when the queue is empty.
		return currentSize>=this.capacity;
	}
	
	@Override
	public boolean isEmpty() {
		return container.isEmpty();
	}

	@Override
	public int size() {
		return container.size();
	}
	

	@Override
	public boolean contains(Object o) {
		return container.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return container.containsAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		 return container.retainAll(c);
	}

	@Override
	public Iterator<E> iterator() {
		return container.iterator();
	}

	@Override
	public Object[] toArray() {
		return container.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return container.toArray(a);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return container.addAll(c);
	}

	@Override
	public boolean add(E e) {
		return offer(e);
	}

	@Override
	public boolean offer(E e) {
		// Null is refused with false, so a null from peek can only mean there is no element at
		// that index.
		return ( null != e) ? container.add(e) :false; 
	}

	@Override
	public E element() {
		// Unlike peek, element throws on an empty queue.
		E e = peek(0);
		if (e == null) {
			throw new NoSuchElementException();
		}
		return e;
	}

	@Override
	public E peek() {
		return peek(0);
	}
	
	/**
	 * 读取队列中指定index位置的数据
	 * @param index
	 * @return
	 */
	public E peek(int index){
		try{
			// An index outside 0..size-1 gives null instead of an exception; for example, peek(5)
			// on a 3-element queue returns null.
			return container.get(index);
		}catch(IndexOutOfBoundsException e){
			return null;
		}
	}
	
	/**
	 * 读取多条数据
	 * @param count
	 * @return
	 */
	public List<E> peekMultiData(int count){
		List<E> peekResults = new ArrayList<E>();
		int currentSize = this.size();
		// Count is capped at the current size: asking for 10 from 4 elements returns the 4 head
		// elements in order, and a count of 0 or less returns an empty list.
		count = (count > currentSize) ? currentSize : count;
		for(int i=0 ; i < count ; i++){
			E element = peek(i);
			// Another thread may shrink the list after its size was read, and the null check then
			// ends the loop early.
			if(element == null){
				break;
			}
			peekResults.add(element);
		}
		return peekResults;
	}
	
	
	/**
	 * 移除队列头部的多条数据
	 * @param count
	 * @return 实际移除的数量
	 */
	public int removeMultiData(int count){
		int currentSize = this.size();
		// The same cap applies here; each pass removes the current head, so dcount head elements
		// go in order.
		int dcount = (count > currentSize) ? currentSize : count;
		int rmi = 0;
		for(int i=0 ; i < dcount ; i++){
			try{
				// A failed removal, for example when the list was emptied concurrently, is logged
				// and not counted, so the result can be below dcount.
				remove();
				rmi++;
			}catch(Exception ex){
				logger.error("removeMulti["+rmi+"/"+count+"("+currentSize+")], exception : ",ex);
			}
		}
		return rmi;
	}
	

	@Override
	public E poll() {
		// An empty queue gives null, as the Queue contract asks.
		try{
			return remove();
		}catch(IndexOutOfBoundsException e){
			return null;
		}
	}

	
	@Override
	public E remove() {
		// Throws IndexOutOfBoundsException on an empty queue; poll turns that into null.
		return container.remove(0);
	}

	@Override
	public boolean remove(Object o) {
		return container.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return container.removeAll(c);
	}

	@Override
	public void clear() {
		container.clear();		
	}

}
