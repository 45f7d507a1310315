package com.daltetra.dip.dao;

public class GeneralSettingsDAO {
    /** The kinds of kernel child process, recorded in resource usage. */
    public enum CGrouppableProcessType {
        PYTHON_FUNCTION,
        PYTHON_PREDICTION,
        R_FUNCTION,
        R_PREDICTION
    }
}
