/*
 * Maps the current row of a history query's result set to a HistoryInfoDTO, copying each column by
 * name into the matching field.
 */
package com.example.usbconfig.test;

import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class HistoryInfoHandler implements SQLiteUtils.ResultSetHandler<HistoryInfoDTO> {
    @Override
    public HistoryInfoDTO handle(ResultSet rs) throws SQLException {
        HistoryInfoDTO history = new HistoryInfoDTO();
        history.setId(rs.getInt("id"));
        history.setDeviceSn(rs.getString("device_sn"));
        history.setDeviceType(rs.getString("device_type"));
        // getTimestamp returns null for an SQL NULL, so a null start_time makes toLocalDateTime
        // throw a NullPointerException.
        history.setStartTime(rs.getTimestamp("start_time").toLocalDateTime());
        history.setDataName(rs.getString("data_name"));
        history.setTripCode(rs.getString("trip_code"));
        // getInt returns 0 for an SQL NULL, so an empty data_num reads as zero.
        history.setDataNum(rs.getInt("data_num"));
        // getBigDecimal returns null for an SQL NULL, so missing limits stay null.
        history.setTemMax(rs.getBigDecimal("tem_max"));
        history.setTemMin(rs.getBigDecimal("tem_min"));
        history.setHumMax(rs.getBigDecimal("hum_max"));
        history.setHumMin(rs.getBigDecimal("hum_min"));
        return history;
    }
}
