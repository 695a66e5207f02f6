// Stand-in for the Flutter engine's MessageCodec: messages travel in-process as objects, so the stand-in
// codec only names the encoding a channel was given.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
