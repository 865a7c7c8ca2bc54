/*
 * Logging entry points whose bodies are empty, so every call does nothing.
 */
package com.lordara.libs.calendar;

/**
 *     Simple logging class.
 * */
 final class Logr {
  public static void d(String message) {
  }

  public static void d(String format, Object... args) {
  }
}
