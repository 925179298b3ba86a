/*
 * Boots TeslaBucUserServiceImpl alone. By default it must provide a TeslaBucUserService whose
 * getSimpleUserInfoByEmpId answers with the same empId. Setting tesla.buc.user.cache.enabled=false
 * must leave no such bean in the context.
 */
package com.alibaba.tesla.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.tesla.user.impl.TeslaBucUserServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class TeslaBucUserServiceTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
        .withUserConfiguration(TeslaBucUserServiceImpl.class);

    @Test
    void answersByEmpIdUnlessCacheDisabled() {
        runner.run(context -> assertThat(context.getBean(TeslaBucUserService.class)
            .getSimpleUserInfoByEmpId("123").getEmpId()).isEqualTo("123"));
        runner.withPropertyValues("tesla.buc.user.cache.enabled=false")
            .run(context -> assertThat(context).doesNotHaveBean(TeslaBucUserService.class));
    }
}
