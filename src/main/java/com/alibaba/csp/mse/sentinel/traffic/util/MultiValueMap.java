/*
 * Map that links each key to a list of values and declares single-value helpers for implementers.
 */
package com.alibaba.csp.mse.sentinel.traffic.util;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {

	V getFirst(K key);
	void add(K key, V value);
	void set(K key, V value);
	void setAll(Map<K, V> values);
	Map<K, V> toSingleValueMap();

}
