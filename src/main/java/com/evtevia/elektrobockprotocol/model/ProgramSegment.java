/*
 * Flattens one segment of any program kind into generic slots, addressed by program, day and
 * index. Temperature segments put time in value1 and temperature in value2. Switched-output
 * segments put the on and off times in value1 and value2. PWH segments fill start time, end time
 * and temperature into value1 to value3.
 */
package com.evtevia.elektrobockprotocol.model;

public class ProgramSegment {
    public int program;
    public int day;
    public int index;
    public int value1;
    public int value2;
    public int value3;

    /**
     * value3 defaults to 0 for kinds that use only two values.
     */
    public ProgramSegment(int program, int day, int index, int value1, int value2) {
        this(program, day, index, value1, value2, 0);
    }

    public ProgramSegment(int program, int day, int index, int value1, int value2, int value3) {
        this.program = program;
        this.day = day;
        this.index = index;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    /**
     * value3 keeps its default of 0.
     */
    public ProgramSegment(int program, int day, int index, TemperatureProgram.Segment segment) {
        this.program = program;
        this.day = day;
        this.index = index;
        value1 = segment.time;
        value2 = segment.temperature;
    }

    public ProgramSegment(int program, int day, int index, SwitchedOutputProgram.Segment segment) {
        this.program = program;
        this.day = day;
        this.index = index;
        value1 = segment.onTime;
        value2 = segment.offTime;
    }

    public ProgramSegment(int program, int day, int index, PwhProgram.Segment segment) {
        this.program = program;
        this.day = day;
        this.index = index;
        this.value1 = segment.startTime;
        this.value2 = segment.endTime;
        this.value3 = segment.temperature;
    }
}
