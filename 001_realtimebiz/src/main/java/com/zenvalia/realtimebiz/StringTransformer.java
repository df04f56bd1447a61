/*
 * Single-method contract mapping one string to another.
 */
package com.zenvalia.realtimebiz;

public interface StringTransformer {
  public String transform(String str);
}
