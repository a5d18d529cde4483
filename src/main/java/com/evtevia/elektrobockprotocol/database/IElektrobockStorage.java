/*
 * Declares the storage contract the protocol layer reads and writes through: named or enum-keyed
 * constants with typed getters and setters, elements tied to programs, programs with their types
 * and days, and temperature statistics records. It holds no state or logic itself, so every rule
 * on missing keys, defaults and failures lives in whichever class implements it. Element and
 * program lookups take int ids, while temperature statistics take a long id.
 */
package com.evtevia.elektrobockprotocol.database;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.elektrobockprotocol.model.constants.Constants;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;

import java.util.List;

public interface IElektrobockStorage {
    /**
     * Each getter family comes in four forms: keyed by an ElektrobockConstant or by a plain name,
     * and each of those with or without a default value supplied by the caller.
     */
    Object getConstant(final ElektrobockConstant constant);

    Object getConstant(final ElektrobockConstant constant, final Object defaultValue);

    Object getConstant(final String name);

    Object getConstant(final String name, final Object defaultValue);

    boolean getBooleanConstant(final ElektrobockConstant constant);

    boolean getBooleanConstant(final String name);

    boolean getBooleanConstant(final ElektrobockConstant constant, final boolean defaultValue);

    boolean getBooleanConstant(final String name, final boolean defaultValue);

    int getIntConstant(final ElektrobockConstant constant);

    int getIntConstant(final String name);

    int getIntConstant(final ElektrobockConstant constant, final int defaultValue);

    int getIntConstant(final String name, final int defaultValue);

    long getLongConstant(final ElektrobockConstant constant);

    long getLongConstant(final String name);

    long getLongConstant(final ElektrobockConstant constant, final long defaultValue);

    long getLongConstant(final String name, final long defaultValue);

    String getStringConstant(final ElektrobockConstant constant);

    String getStringConstant(final String name);

    String getStringConstant(final ElektrobockConstant constant, final String defaultValue);

    String getStringConstant(final String name, final String defaultValue);

    /**
     * Gives the set of constants the storage declares as supported, separate from the values
     * fetched by the getters above.
     */
    Constants getSupportedConstants();

    /**
     * Setters mirror the getters: the same two key forms, each overloaded for Object, String, int,
     * long and boolean values, and each reporting its outcome as a boolean.
     */
    boolean setConstant(final ElektrobockConstant constant, final Object value);

    boolean setConstant(final ElektrobockConstant constant, final String value);

    boolean setConstant(final ElektrobockConstant constant, final int value);

    boolean setConstant(final ElektrobockConstant constant, final long value);

    boolean setConstant(final ElektrobockConstant constant, final boolean value);

    boolean setConstant(final String name, final Object value);

    boolean setConstant(final String name, final String value);

    boolean setConstant(final String name, final int value);

    boolean setConstant(final String name, final long value);

    boolean setConstant(final String name, final boolean value);

    List<Element> getElements();

    List<Element> getElementsByProgram(final int programId);

    /**
     * An element is addressed by the pair of its type and the id of the program it belongs to.
     */
    Element getElement(final Element.Type type, final int programId);

    boolean setElement(final Element element);

    List<Program> getPrograms();

    List<Program> getPrograms(final Program.Type type);

    /**
     * These day-aware variants sit beside the plain getProgram and setProgram further down, so
     * callers choose between them by method and not by argument.
     */
    List<Program> getProgramsWithDays();

    Program getProgramWithDays(final int id);

    boolean setProgramWithDays(final Program program);

    Program.Type getProgramType(final int id);

    Program getProgram(final int id);

    /**
     * The type of a program can be changed on its own, by id, without writing the whole Program.
     */
    boolean setProgramType(final int id, final Program.Type type);

    boolean setProgram(final Program program);

    int getSupportedProgramsCount();

    /**
     * Statistics are written as a list in one call and can be wiped in bulk; they are read back by
     * a long id, either as the full list or as the last record only.
     */
    boolean setTemperatureStatistics(final List<TemperatureRecord> temperatures);

    boolean clearTemperatureStatistics();

    TemperatureRecord getLastTemperatureStatisticsRecord(final long id);

    List<TemperatureRecord> getTemperatureStatistics(final long id);
}
