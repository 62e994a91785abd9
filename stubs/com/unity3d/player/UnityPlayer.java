package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (Unity, the host program, is not rebuilt here): keeps every
 * message that the plug-in sends to the game, in order, as "GameObject.Method(argument)", and
 * prints each one.
 */
public class UnityPlayer
{
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument)
    {
        String message = gameObject + "." + method + "(" + argument + ")";
        messages.add(message);
        System.out.println("UnitySendMessage " + message);
    }
}
