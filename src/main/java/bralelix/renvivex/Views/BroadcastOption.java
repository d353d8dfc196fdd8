package bralelix.renvivex.Views;

/**
 * @description:
 * Creates broadcast type enums to differentiate between broadcast types
 * Allows code to respond accordingly
 */
public enum BroadcastOption{
    LIST,VOICE,TTS
}
