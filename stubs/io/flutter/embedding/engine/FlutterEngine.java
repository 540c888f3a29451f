// Stand-in for Flutter's Android embedding: no Dart VM, only the executor's messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * This stub builds the engine without a Context, which Flutter's constructors require.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
