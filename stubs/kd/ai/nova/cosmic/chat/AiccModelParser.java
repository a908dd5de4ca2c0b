// Stand-in for the AI layer's model configuration parser (kd.ai.nova): the options of the model
// number it is given.
package kd.ai.nova.cosmic.chat;

import kd.ai.nova.chat.ModelOptions;

public class AiccModelParser {
    private final String number;

    private AiccModelParser(String number) { this.number = number; }

    public static AiccModelParser fromNumber(String number) { return new AiccModelParser(number); }
    public AiccModelParser sourceCode(String sourceCode) { return this; }
    public ModelOptions parse() { return new ModelOptions(number); }
}
