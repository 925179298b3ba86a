/*
 * Serializable value holding one employee's basic details: ID, Chinese and English nicknames, last
 * name, email prefix and primary email, and department ID and description.
 */
package com.alibaba.tesla.user.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleBucUser implements Serializable {

    /**
     * A fixed value keeps serialized copies readable after compatible class changes.
     */
    private static final long serialVersionUID = 1954233463010027392L;

    private String empId;

    private String nickNameCn;

    private String nickNameEn;

    private String lastName;

    private String emailPrefix;

    private String primaryEmail;

    private String depId;

    private String depDesc;
}
