package com.daltetra.kernels;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A kernel child process, started in its work folder with its output in kernel.log, that
 * connects back to the node's link. By default it runs a Python module; getCommand() may name
 * another interpreter.
 */
public abstract class AbstractLambdaPythonKernel {
    protected final ResponderKernelLink link;
    protected final ServiceGenContext ctx;
    protected final String endpointId;
    protected final List<String> userCodePaths;
    protected final File codeEnvFolder;
    protected final File kernelWorkDir;
    protected final GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType;
    private Process process;
    private ComputeResourceUsage usage;

    public AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir,
                                      boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        this.link = link;
        this.ctx = ctx;
        this.endpointId = endpointId;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        this.kernelWorkDir = kernelWorkDir;
        this.cGrouppableProcessType = cGrouppableProcessType;
    }

    protected abstract String getPythonModule();

    protected List<String> getCommand() {
        String python = codeEnvFolder != null ? new File(codeEnvFolder, "bin/python").getAbsolutePath() : "python3";
        return List.of(python, "-m", getPythonModule(), String.valueOf(link.getPort()));
    }

    /** DATADIR/code-envs/NAME, or null for the node's own python3. */
    public static File codeEnvFolder(String codeEnv) {
        return codeEnv == null ? null : new File(SpringUtils.getBean(StdLambdaContext.class).getDataDir(), "code-envs/" + codeEnv);
    }

    /** A new work folder under DATADIR/run/kernels. */
    public static File newWorkDir(ServiceGenContext ctx, String endpointId) {
        return new File(SpringUtils.getBean(StdLambdaContext.class).getDataDir(),
                "run/kernels/" + ctx.getServiceId() + "/" + endpointId + "/" + UUID.randomUUID());
    }

    /** Starts the process and sends its start request: a refusal stops it and throws the kernel's reason. */
    public void startWith(Object startRequest) throws Exception {
        start();
        try {
            PyFunctionKernel.StartResponse resp = link.execute(startRequest, PyFunctionKernel.StartResponse.class, "Failed to start kernel");
            if (!resp.ok) throw new Exception(resp.reason);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public ResponderKernelLink getLink() {
        return link;
    }

    public File getLogFile() {
        return new File(kernelWorkDir, "kernel.log");
    }

    /** Starts the process and waits for it to connect to the link. */
    public void start() throws IOException {
        kernelWorkDir.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(getCommand()).directory(kernelWorkDir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile()));
        List<String> pythonPath = new ArrayList<>();
        pythonPath.add(new File("src/main/python").getAbsolutePath());
        pythonPath.addAll(userCodePaths);
        pb.environment().put("PYTHONPATH", String.join(File.pathSeparator, pythonPath));
        pb.environment().put("PYTHONUNBUFFERED", "1");
        logger.info("Starting kernel " + pb.command() + " in " + kernelWorkDir);
        process = pb.start();
        usage = new ComputeResourceUsage();
        usage.processType = cGrouppableProcessType;
        usage.serviceId = ctx.getServiceId();
        usage.endpointId = endpointId;
        usage.pid = process.pid();
        usage.startTime = System.currentTimeMillis();
        SpringUtils.getBean(ComputeResourceUsageReportingService.class).reportStart(usage);
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                link.accept(500);
                return;
            } catch (SocketTimeoutException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    stop();
                    throw new IOException("Kernel did not start: " + getLogTail(20));
                }
            }
        }
    }

    public void stop() {
        link.close();
        if (process == null) return;
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        if (usage.endTime == 0) {
            usage.endTime = System.currentTimeMillis();
            SpringUtils.getBean(ComputeResourceUsageReportingService.class).reportComplete(usage);
        }
    }

    public String getLogTail(int nLines) {
        try {
            List<String> lines = Files.readAllLines(getLogFile().toPath(), StandardCharsets.UTF_8);
            return String.join("\n", lines.subList(Math.max(0, lines.size() - nLines), lines.size()));
        } catch (IOException e) {
            return "(no kernel log)";
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.kernel");
}
