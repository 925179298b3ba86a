/*
 * Builds a map from each simple class name to a concrete subclass of AbstractLocalNodeBase found
 * on the classpath under com.alibaba.tesla. The map is built once, after the bean is constructed.
 */
package com.alibaba.tesla.dag.local;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * 本地节点类注册: 类的简单名 -> 类
 */
@Service
@Slf4j
public class ClassService {

    /**
     * A plain HashMap filled only in init. Looking up a name with no class gives null.
     */
    public Map<String, Class> nodeMap = new HashMap<>();

    @PostConstruct
    public void init() {
        // false turns off the default component filters, so only the subclass filter decides. The
        // scanner still skips abstract classes such as the base itself.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(AbstractLocalNodeBase.class));
        for (BeanDefinition beanDefinition : scanner.findCandidateComponents("com.alibaba.tesla")) {
            Class nodeClass = ClassUtils.resolveClassName(beanDefinition.getBeanClassName(), getClass().getClassLoader());
            // The key is the simple name, so two node classes with the same name in different
            // packages collide, and the one scanned later replaces the earlier one.
            nodeMap.put(nodeClass.getSimpleName(), nodeClass);
        }
        log.info(">>>classService|init|nodeMap={}", nodeMap.keySet());
    }
}
