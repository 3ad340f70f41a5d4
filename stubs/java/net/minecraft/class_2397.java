package net.minecraft;

/** Stand-in for the host (Minecraft): LeavesBlock. */
public class class_2397 extends class_2248 {
}
