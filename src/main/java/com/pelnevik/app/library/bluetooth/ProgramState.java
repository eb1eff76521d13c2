/*
 * Remembers the last program parameters seen, in a Program created lazily with defaults, and uses
 * them to strip unchanged values from outgoing messages. copyFrom records the keys of a message
 * that Program accepts. filterProgram keeps only the entries that differ from that record, then
 * completes any colour triple it touches.
 */
package com.pelnevik.app.library.bluetooth;

import com.pelnevik.app.library.programs.Program;

import java.util.Map;

public class ProgramState {
    Program programs = null;

    public void copyFrom(CommandMessage cmd) {
        for (Map.Entry<String, String> param : cmd.getParams().entrySet()) {
            addEntry(param);
        }
    }

    public void addEntry(Map.Entry<String, String> newEntry) {
        // The first entry creates the Program and loads its defaults, so later comparisons see
        // default values for keys never recorded.
        if (programs == null) {
            programs = new Program();
            programs.resetDefaults();
        }
        if (programs.isValidKey(newEntry.getKey()))
            programs.putParamEntry(newEntry);
    }

    public void setPrograms(Program store) {
        programs = new Program(store);
    }

    /**
     * Returns a new Program built from the stored one, or an empty one when none is stored.
     */
    public Program getPrograms() {
        if (programs != null)
            return new Program(programs);
        else
            return new Program();
    }

    /**
     * False when nothing is stored, when Program does not accept the key, or when it holds no
     * value for it. Otherwise true only when the stored value equals the entry's value.
     */
    public boolean matchesProgram(Map.Entry<String, String> entry) {
        if (programs == null)
            return false;

        if (!programs.isValidKey(entry.getKey()))
            return false;

        if (programs.hasParam(entry.getKey()))
            return programs.getParam(entry.getKey()).equals(entry.getValue());

        return false;
    }

    private void copyProgramParam(CommandMessage filtered, String key, CommandMessage unfiltered) {
        String value = unfiltered.getParams().get(key);
        // Falls back to the stored program when the incoming message lacks the key.
        if(value == null && programs != null)
            value = programs.getParam(key);
        if(value != null)
            filtered.putParam(key, value);
    }

    public CommandMessage filterProgram(CommandMessage cmd) {
        // The result starts in mode one with no targets or flags; only parameters are carried
        // over.
        CommandMessage filteredCmd = new CommandMessage();
        for (Map.Entry<String, String> entry : cmd.getParams().entrySet()) {
            if (!matchesProgram(entry))
                filteredCmd.putParam(entry.getKey(), entry.getValue());
        }

        // A triple is resent whole when any member changed. With stored s12=10, s13=20, s14=5 and
        // incoming 10, 20, 30, only s14 survives filtering, and these calls add s12 and s13 back
        // from the message.
        if(filteredCmd.getParams().containsKey("s12") || filteredCmd.getParams().containsKey("s13") || filteredCmd.getParams().containsKey("s14")) {
            copyProgramParam(filteredCmd, "s12", cmd);
            copyProgramParam(filteredCmd, "s13", cmd);
            copyProgramParam(filteredCmd, "s14", cmd);
        }
        if(filteredCmd.getParams().containsKey("s15") || filteredCmd.getParams().containsKey("s16") || filteredCmd.getParams().containsKey("s17")) {
            copyProgramParam(filteredCmd, "s15", cmd);
            copyProgramParam(filteredCmd, "s16", cmd);
            copyProgramParam(filteredCmd, "s17", cmd);
        }
        if(filteredCmd.getParams().containsKey("s18") || filteredCmd.getParams().containsKey("s19") || filteredCmd.getParams().containsKey("s20")) {
            copyProgramParam(filteredCmd, "s18", cmd);
            copyProgramParam(filteredCmd, "s19", cmd);
            copyProgramParam(filteredCmd, "s20", cmd);
        }
        if(filteredCmd.getParams().containsKey("s21") || filteredCmd.getParams().containsKey("s22") || filteredCmd.getParams().containsKey("s23")) {
            copyProgramParam(filteredCmd, "s21", cmd);
            copyProgramParam(filteredCmd, "s22", cmd);
            copyProgramParam(filteredCmd, "s23", cmd);
        }

        return filteredCmd;
    }

    public void clearPrograms() {
        programs = null;
    }
}
