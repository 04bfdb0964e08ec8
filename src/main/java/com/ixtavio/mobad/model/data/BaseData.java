package com.ixtavio.mobad.model.data;

/**
 * 材料数据基类
 */

public abstract class BaseData {
}
