// Stand-in for the Flutter engine's MessageCodec: messages travel as objects, so it encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
