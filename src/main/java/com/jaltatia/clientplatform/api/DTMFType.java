/*
 * Each constant carries its one-character code, so printing or concatenating it yields that
 * character. For example, POUND prints as "#", while name() still gives "POUND".
 */
package com.jaltatia.clientplatform.api;

/**
 * DTMF digits. toString() gives the character that is sent.
 */
public enum DTMFType
{
    ZERO("0"), ONE("1"), TWO("2"), THREE("3"), FOUR("4"), FIVE("5"), SIX("6"), SEVEN("7"),
    EIGHT("8"), NINE("9"), A("A"), B("B"), C("C"), D("D"), STAR("*"), POUND("#");

    private final String code;

    DTMFType(String code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        return code;
    }
}
