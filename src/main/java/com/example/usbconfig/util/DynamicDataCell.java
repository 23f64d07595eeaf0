/*
 * Table cell for HistoryInfoDTO rows that shows one named property only on rows whose protocol
 * type equals the one fixed at construction. On each update it hides empty cells and rows of any
 * other protocol. For a matching row it reads the value itself through a PropertyValueFactory and
 * shows its string form.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.ProtocolType;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class DynamicDataCell<S> extends TableCell<HistoryInfoDTO, S> {
        private final ProtocolType associatedProtocol; // 与单元格绑定的协议类型
        private final PropertyValueFactory<HistoryInfoDTO, S> valueFactory;

        public DynamicDataCell(ProtocolType protocol, String propertyName) {
            this.associatedProtocol = protocol;
            this.valueFactory = new PropertyValueFactory<>(propertyName);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void updateItem(S item, boolean empty) {
            super.updateItem(item, empty);

            // 检查是否为空行或空单元格
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setText(null);
                setVisible(false);
                return;
            }

            // 获取当前行的协议类型
            HistoryInfoDTO rowItem = getTableRow().getItem();
            ProtocolType currentProtocol = rowItem.getProtocolType();

            // 如果当前行的协议类型与单元格绑定的协议类型匹配，显示数据，否则清除内容
            if (currentProtocol == associatedProtocol) {
                // 获取当前列的值
                TableColumn.CellDataFeatures<HistoryInfoDTO, S> cellDataFeatures =
                        new TableColumn.CellDataFeatures<>(getTableView(), getTableColumn(), rowItem);
                // The value is read from the row object through this factory, not taken from the
                // item passed to updateItem.
                ObservableValue<S> value = valueFactory.call(cellDataFeatures);

                if (value != null && value.getValue() != null) {
                    setText(String.valueOf(value.getValue())); // 显示非空值
                    setVisible(true);
                } else {
                    setText(null); // 值为空时清空
                    // A matching row with a null value stays visible but blank, while non-matching
                    // rows are hidden.
                    setVisible(true);
                }
            } else {
                // 如果协议类型不匹配，清空当前单元格
                setText(null);
                setVisible(false);
            }
        }
    }
