package com.example.usbconfig.parser;

/**
 * 抽象解析器基类，定义统一的读写接口。
 * <p>
 * 所有具体的数据解析器（如 AlarmParser, DeviceParser 等）
 * 都应继承本类，并实现 read 与 write 方法。
 *
 * @param <P> 泛型类型，代表解析器操作的 DTO 对象类型。
 */
public abstract class BaseParser<P> {

    /**
     * 读取设备数据并解析为对应的 DTO 对象。
     *
     * @return 解析后的 DTO 对象，若解析失败或无数据则可能为 null
     */
    public abstract P read();

    /**
     * 将给定的 DTO 对象写入设备，并返回设备的响应结果（通常为新的 DTO 对象）。
     *
     * @param requestDTO 要写入设备的数据对象
     * @return 设备确认后的 DTO 对象
     */
    public abstract P write(P requestDTO);
}
