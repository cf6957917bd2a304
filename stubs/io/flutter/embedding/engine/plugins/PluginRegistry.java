// Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it to the engine.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public final class PluginRegistry {
    private final BinaryMessenger messenger;

    public PluginRegistry(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void add(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    }
}
