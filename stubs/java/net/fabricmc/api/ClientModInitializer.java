package net.fabricmc.api;

/** Stand-in for the host (Fabric Loader): the client entrypoint type that the loader calls. */
public interface ClientModInitializer {
    void onInitializeClient();
}
