package net.minecraft.commands;

/**
 * Stand-in for Minecraft's CommandBuildContext, handed to command registration and unused here.
 */
public class CommandBuildContext {
}
