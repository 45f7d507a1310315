package com.daltetra.dip.resourceusage;

import com.daltetra.dip.dao.GeneralSettingsDAO;

/** One kernel process: its kind, endpoint, pid and times (epoch ms, end 0 while it runs). */
public class ComputeResourceUsage {
    public GeneralSettingsDAO.CGrouppableProcessType processType;
    public String serviceId;
    public String endpointId;
    public long pid;
    public long startTime;
    public long endTime;
}
