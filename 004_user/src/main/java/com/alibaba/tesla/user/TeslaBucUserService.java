package com.alibaba.tesla.user;

import com.alibaba.tesla.user.domain.SimpleBucUser;
import com.alibaba.tesla.user.exceptions.QueryUserException;

/**
 * Looks up an employee's basic info by emp id; lookup failures throw QueryUserException.
 */
public interface TeslaBucUserService {
    /**
     * 根据 emp id 查询员工基本信息
     *
     * @param empId 员工 ID
     * @return SimpleBucUser
     */
    SimpleBucUser getSimpleUserInfoByEmpId(String empId) throws QueryUserException;
}
