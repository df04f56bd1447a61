package com.zenvalia.realtimebiz.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.zenvalia.kiron.Base64Coder;

public class AuthFileObfuscatorTest {

  private String run(String[] args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush is on, and System.out is put back in finally even if main throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      AuthFileObfuscator.main(args);
    }
    finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void printsThePasswordObfuscatedSoThatItDecodesBack() {
    // Only the last line is checked, since \R splits on any line break and earlier lines may hold
    // other text; decodeString must give the argument back.
    String[] lines = run(new String[] {"s3cret"}).trim().split("\\R");
    assertEquals("czNjcmV0", lines[lines.length - 1]);
    assertEquals("s3cret", Base64Coder.decodeString(lines[lines.length - 1]));
  }

  @Test
  public void printsItsUsageForAnyOtherArgumentCount() {
    assertTrue(run(new String[0]).startsWith("Wrong number of parameters"));
    assertTrue(run(new String[] {"a", "b"}).startsWith("Wrong number of parameters"));
  }
}
