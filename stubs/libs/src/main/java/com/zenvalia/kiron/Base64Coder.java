// Stand-in for the maker's Kiron library: Base64 of the UTF-8 text.
package com.zenvalia.kiron;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder {
  public static String encodeString(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  public static String decodeString(String s) {
    return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
  }
}
