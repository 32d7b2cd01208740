package kd.scmc.iscc.mservice;

import java.util.List;

/**
 * Contract for the ISCC record table: add or remove rows for bills under an operation, and filter
 * which bill ids may be recorded.
 */
public interface IsccRecordService {

    /**
     * 添加记录表
     */
    void addIsccRecords(String formId, String op, List<Long> billIds);

    /**
     * 删除记录表
     */
    void delIsccRecords(String formId, String op, List<Long> billIds);

    /**
     * 判断该单据，是否可写入记录表
     */
    List<Long> canIsccRecordBillIds(String serviceNumber, String billName, List<Long> billIds, String opName);

    /**
     * 判断该单据，是否已经在中间表记录
     * @param billName 单据标识
     * @param billIds 单据Id
     * @param opName 操作
     * @return 可记录且尚未记录的单据id
     */
    List<Long> getIsRecordBillIds(String billName, List<Long> billIds, String opName);
}
