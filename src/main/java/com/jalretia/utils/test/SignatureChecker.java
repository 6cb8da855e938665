/*
 * Checks the JAR file named by the first argument with SignedJarAccessor.validateSignature and
 * prints "OK" once that returns.
 */
package com.jalretia.utils.test;

import com.jalretia.utils.SignedJarAccessor;

import java.io.File;

public class SignatureChecker {
  public static void main(String[] args) throws Exception {
    SignedJarAccessor jarAccessor = new SignedJarAccessor(new File(args[0]));
    jarAccessor.validateSignature();
    System.out.println("OK");
    System.exit(0);
  }
}
