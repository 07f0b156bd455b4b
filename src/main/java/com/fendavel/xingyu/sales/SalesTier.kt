package com.fendavel.xingyu.sales

/** 销售档次，由 [SalesGuide.classify] 判定：游客 / 注册未签约 / 已签约 / 即将到期 / 已到期。 */
enum class SalesTier { GUEST, UNSIGNED, SIGNED, EXPIRING, EXPIRED }
