/*
 * Three static entry points each build one message in a StringBuffer and send it through report,
 * which appends it to PollTask2.views with a fatal flag and a code when a view exists. logAlert
 * and logCommandError then call closeIfNotReady, while logSubCommandError does not. The instance
 * fields are set only by the package-private constructor; no method here reads them.
 */
package unnamed;

/**
 * Turns server error codes into the text shown to the user and hands it to the current view;
 * while not logged in, the view that is waiting on the server is closed after the report.
 */
public class ErrorReport {
    protected long timeout;
    protected String name;
    protected String title;
    protected byte[] payload;
    protected String description;
    protected byte level;

    /**
     * Sets the default values for an entry of the given menu. Level starts at 3 and the timeout
     * at 0.
     */
    ErrorReport(Object menu) {
        // The menu argument is not read.
        this.timeout = 0L;
        this.name = null;
        this.title = null;
        this.payload = null;
        this.description = null;
        this.level = 3;
    }

    /**
     * Leaves every field at its Java default, so level is 0 here rather than 3.
     */
    public ErrorReport() {
    }

    /**
     * The message is a text picked by code from Strings, then Strings.get(165), '=' and the code;
     * for example 12 gives Strings.get(167), Strings.get(165) and "=12". Codes 10 to 15 and 40 to
     * 42 share one text, and any unlisted code uses Strings.get(175). It is always reported as
     * non-fatal with errCode passed along.
     */
    public static void logAlert(int errCode) {
        StringBuffer sb = new StringBuffer();
        switch (errCode) {
            case 1: {
                sb.append(Strings.get(169)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 2: {
                sb.append(Strings.get(166)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 3: {
                sb.append(Strings.get(170)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 40: 
            case 41: 
            case 42: {
                sb.append(Strings.get(167)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 16: {
                sb.append(Strings.get(171)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 17: {
                sb.append(Strings.get(168)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 31: {
                sb.append(Strings.get(172)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 32: {
                sb.append(Strings.get(173)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 33: {
                sb.append(Strings.get(174)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 50: {
                sb.append(Strings.get(562)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            case 60: {
                sb.append(Strings.get(548)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
            default: {
                sb.append(Strings.get(175)).append(Strings.get(165)).append('=').append(errCode);
                break;
            }
        }
        report(sb, false, errCode);
        closeIfNotReady();
    }

    /**
     * Returns the fatal flag it reported. Codes 73, 80, 84, 161 and 162 are non-fatal and append
     * ".错误ID=" and the id; the second group is fatal and appends "命令ID" and the id; unknown
     * commands are fatal with a fixed text. Whenever it reports, the code passed is 0.
     */
    public static boolean logCommandError(int cmdId, String msg) {
        StringBuffer sb = new StringBuffer();
        boolean fatal;
        switch (cmdId) {
            case 73: 
            case 80: 
            case 84: 
            case 161: 
            case 162: {
                sb.append(msg).append(".错误ID=").append(cmdId);
                fatal = false;
                break;
            }
            case 86: 
            case 90: 
            case 91: 
            case 105: 
            case 106: 
            case 107: 
            case 108: 
            case 109: 
            case 113: {
                sb.append(msg).append("命令ID").append(cmdId);
                fatal = true;
                break;
            }
            case 121: {
                // Returns true before reporting, so for command 121 nothing is shown and no view
                // is closed.
                sb.append("邮件信息无法获取");
                return true;
            }
            default: {
                sb.append("unknow error: unknow cmd");
                fatal = true;
                break;
            }
        }
        report(sb, fatal, 0);
        closeIfNotReady();
        return fatal;
    }

    /**
     * Only command 109 has sub-cases. Sub errors 1 to 5 return subErrorId; any other sub error or
     * command returns -1. Every path reports as fatal with code 0. Example: command 109, sub error
     * 5, sub command 3 returns 5 after reporting the fixed text followed by "错误ID5命令ID109子命令ID3".
     */
    public static int logSubCommandError(int cmdId, int subCmdId, int subErrorId, String msg) {
        StringBuffer sb = new StringBuffer();
        int result = subErrorId;
        switch (cmdId) {
            case 109:
                // Each inner case returns, so control never falls through to the outer default.
                switch (subErrorId) {
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: {
                        sb.append(msg).append("错误ID").append(subErrorId).append("命令ID").append(cmdId).append("子命令ID").append(subCmdId);
                        report(sb, true, 0);
                        return result;
                    }
                    case 5: {
                        sb.append("被查用户没有设置个人信息").append("错误ID").append(subErrorId).append("命令ID").append(cmdId).append("子命令ID").append(subCmdId);
                        report(sb, true, 0);
                        return result;
                    }
                    default: {
                        sb.append("unknow error: unknow subcmd");
                        result = -1;
                        report(sb, true, 0);
                        return result;
                    }
                }
            default: {
                sb.append("unknow error: unknow cmd and subcmd");
                result = -1;
                break;
            }
        }
        report(sb, true, 0);
        return result;
    }

    private static void report(StringBuffer text, boolean fatal, int code) {
        // With no current view the message is dropped.
        if (PollTask2.views != null) {
            PollTask2.views.appendText(text, fatal, code);
        }
    }

    private static void closeIfNotReady() {
        // Closes the view only while not logged in and a view exists.
        if (!PollTask2.isLoggedIn() && PollTask2.views != null) {
            PollTask2.views.close();
        }
    }
}
