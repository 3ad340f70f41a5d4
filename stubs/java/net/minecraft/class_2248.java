package net.minecraft;

/** Stand-in for the host (Minecraft): Block. */
public class class_2248 {
}
