/*
 * Spring service for TeslaBucUserService, created unless tesla.buc.user.cache.enabled is set to
 * false; its lookup queries nothing and returns a user built from the given employee id.
 */
package com.alibaba.tesla.user.impl;

import com.alibaba.tesla.user.TeslaBucUserService;
import com.alibaba.tesla.user.domain.SimpleBucUser;
import com.alibaba.tesla.user.exceptions.QueryUserException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * @see TeslaBucUserService
 */
@Service
@ConditionalOnProperty(value = "tesla.buc.user.cache.enabled", matchIfMissing = true)
public class TeslaBucUserServiceImpl implements TeslaBucUserService {

    @Override
    public SimpleBucUser getSimpleUserInfoByEmpId(String empId) throws QueryUserException {
        // QueryUserException is never thrown here; empId, even null, is the only field set.
        return SimpleBucUser.builder()
            .empId(empId)
            .build();
    }
}
