package com.example.usbconfig.packet;

/**
 * Define protocol command constants.
 */
public class ProtocolCommand {

    /**
     * Response commands are the request command plus 0x10 in the high nibble, for example D1 to
     * E1.
     */
    public static final String PREFIX = "command_";

    public static final int UNKNOWN_RESPONSE = 0; // 未知命令返回


    public static final int SET_REQUEST = 0xD0; // 设置命令请求
    public static final int SET_RESPONSE = 0xE0; // 设置命令返回

    public static final int DEVICE_REQUEST = 0xD1; // 设备信息命令请求
    public static final int DEVICE_RESPONSE = 0xE1; // 设备信息命令返回

    public static final int ALARM_REQUEST = 0xD2; // 报警信息请求
    public static final int ALARM_RESPONSE = 0xE2; // 报警信息返回

    public static final int TRIP_REQUEST = 0xD3; // 工况信息请求
    public static final int TRIP_RESPONSE = 0xE3; // 工况信息返回

    public static final int DATA_REQUEST = 0xD4; // 老协议专用 数据请求
    public static final int DATA_RESPONSE = 0xE4; // 老协议专用 数据返回

    /**
     * These two share values with DATA_REQUEST and DATA_REQUEST_NEW, so they cannot be told apart
     * in a switch; which one applies depends on the protocol generation.
     */
    public static final int PROBE_REQUEST = 0xD4; // 探头信息请求
    public static final int STOP_REQUEST = 0xD5; // 停止数据采集请求

    public static final int DATA_REQUEST_NEW = 0xD5; // 新协议专用 数据请求
    public static final int STOP_REQUEST_NEW = 0xD6; // 新协议专用 停止数据请求
    public static final int REALTIME_DATA_REQUEST = 0xD7; // 新协议专用 实时数据请求
    public static final int CONFIG_COMPLETE_REQUEST = 0xD8; // 新协议专用 配置终止请求

    /**
     * 获取响应命令字（注意：目前仅覆盖 DEVICE_REQUEST，如需完整实现请补全映射）
     *
     * @param command 请求命令
     * @return 响应命令字
     */
    public static int GetResponseCommand(int command) {
        // Every request other than DEVICE_REQUEST maps to UNKNOWN_RESPONSE (0).
        int responseCommand = 0;
        switch (command) {
            case DEVICE_REQUEST:
                responseCommand = DEVICE_RESPONSE;
                break;
            default:
                responseCommand = UNKNOWN_RESPONSE;
                break;
        }
        return responseCommand;
    }
}
