/*
 * Turns short status and error codes into user-facing text, each as a pair whose first element is
 * the Persian wording and whose second is the English wording. Lookups go through a single
 * read-only table, and an unknown code resolves to a generic connection-failure pair rather than
 * to null. Payment-check results go through a second function, which reuses table entries where a
 * matching code exists. The object holds no mutable state, so its functions can be called in any
 * order and from any thread.
 */
package com.belvetec.ang.netban

/**
 * A singleton with no per-call state. Callers choose which element of the returned pair to show,
 * so the Persian-first, English-second order must be kept the same in every entry and in every
 * fallback.
 */
object NetBanCommerceMessages {
    /**
     * Keyed by exact, case-sensitive code strings, with each value written as Persian to English.
     * The map is built once, when the object is first accessed, and is never changed afterwards.
     * Adding a code here makes it resolvable through message() at once. A key that is misspelt
     * here or at a call site silently falls through to the generic fallback instead of failing.
     */
    private val messages = mapOf(
        "response_invalid" to ("پاسخ سرویس مدیریت قابل خواندن نیست؛ با اتصال فعال دوباره تلاش کن." to "The management response could not be read. Try again with your connection active."),
        "delivery_invalid" to ("کانفیگ تحویل‌شده قابل ورود نیست؛ از پشتیبانی بخواه کانفیگ معتبر بفرستد." to "The delivered configuration is invalid. Ask support for a valid configuration."),
        "delivery_source_unavailable" to ("لینک اشتراک دریافت شد، اما سرورهای آن دریافت نشدند؛ با اتصال فعال دوباره تلاش کن." to "The subscription link was received, but its servers could not be downloaded. Retry with your connection active."),
        "delivery_fetch_failed" to ("دریافت کانفیگ از مدیریت انجام نشد؛ اتصال اینترنت یا VPN را بررسی کن و دوباره تلاش کن." to "Could not download the delivered configuration. Check your Internet or VPN connection and retry."),
        "buyer_required" to ("مشخصات خریدار را وارد کن؛ اگر فرم نمایش داده نمی‌شود برنامه را به‌روز کن." to "Enter buyer details. Update the app if the form is missing."),
        "buyer_name_required" to ("نام و نام خانوادگی را درست وارد کن." to "Enter a valid first and last name."),
        "buyer_contact_required" to ("ایمیل یا شماره تماس لازم است." to "Enter an email address or phone number."),
        "invalid_email" to ("ایمیل معتبر وارد کن." to "Enter a valid email address."),
        "invalid_phone" to ("شماره تماس معتبر وارد کن." to "Enter a valid phone number."),
        "insufficient_wallet" to ("موجودی کیف پول کافی نیست؛ ابتدا آن را شارژ کن." to "Insufficient wallet balance. Top up first."),
        "renewal_exists" to ("برای این اشتراک سفارش تمدید ثبت شده است؛ سوابق سفارش را بررسی کن." to "A renewal already exists. Check your order history."),
        "not_renewable" to ("این سفارش قابل تمدید نیست؛ اشتراک تحویل‌شده را انتخاب کن." to "Choose a delivered subscription to renew."),
        "receipt_image_unreadable" to ("این تصویر قابل خواندن نیست؛ یک تصویر دیگر از رسید انتخاب کن." to "This image cannot be read. Choose another receipt image."),
        "receipt_image_required" to ("یک تصویر معتبر JPG، PNG یا WebP انتخاب کن." to "Choose a valid JPG, PNG or WebP image."),
        "too_large" to ("اندازهٔ رسید بیش از حد مجاز است؛ تصویر کوچک‌تری انتخاب کن." to "The receipt is too large. Choose a smaller image."),
        "unauthorized" to ("دسترسی این نصب تأیید نشد؛ برنامه را بدون پاک‌کردن اطلاعات به‌روز کن." to "This installation could not be authorized. Update without clearing app data."),
        "order_not_found" to ("این سفارش متعلق به اطلاعات فعلی این نصب نیست؛ با پشتیبانی تماس بگیر." to "This order is unavailable for this installation. Contact support."),
        "out_of_stock" to ("موجودی این پلن تمام شده است." to "This plan is out of stock."),
        "price_changed" to ("قیمت پلن تغییر کرده است؛ قیمت تازه را بررسی کن." to "The plan price changed. Review the updated price."),
        "payment_disabled" to ("این روش پرداخت فعلاً فعال نیست." to "This payment method is currently unavailable."),
        "gateway_unavailable" to ("اتصال به درگاه انجام نشد؛ دوباره تلاش کن." to "The payment gateway is unavailable. Try again."),
        "payment_not_verified" to ("پرداخت هنوز تأیید نشده است." to "The payment has not been verified yet."),
        "subscription_unavailable" to ("اشتراک هنوز تحویل نشده یا اعتبار آن پایان یافته است." to "The subscription is not delivered or has expired."),
        "pending_order_limit" to ("ابتدا سفارش‌های پرداخت‌نشدهٔ قبلی را تکمیل یا لغو کن." to "Complete or cancel previous unpaid orders first."),
        "receipt_or_reference_required" to ("رسید یا شمارهٔ پیگیری واریز را وارد کن." to "Add a receipt or transfer reference."),
        "receipt_locked" to ("این رسید در حال بررسی است و قابل تغییر نیست." to "This receipt is under review and cannot be changed."),
        "gateway_timeout" to ("پاسخ درگاه دیر رسید؛ کمی بعد دوباره تلاش کن." to "The gateway timed out. Try again shortly."),
        "gateway_redirect" to ("نشانی سرویس پرداخت تغییر کرده است؛ پشتیبانی باید تنظیمات درگاه را بررسی کند." to "The payment endpoint changed. Contact support."),
        "gateway_invalid_response" to ("پاسخ درگاه معتبر نبود؛ پرداخت تأیید نشده است." to "The gateway returned an invalid response. Payment is not confirmed."),
        "gateway_key_invalid" to ("کلید درگاه در پنل مدیریت معتبر نیست؛ به پشتیبانی اطلاع بده." to "The gateway key is invalid. Contact support."),
        "gateway_callback_invalid" to ("دامنهٔ بازگشت درگاه تأیید نشده است؛ به پشتیبانی اطلاع بده." to "The gateway callback domain is not approved. Contact support."),
        "gateway_ip_restricted" to ("دسترسی سرور پرداخت محدود شده است؛ به پشتیبانی اطلاع بده." to "Payment server access is restricted. Contact support."),
        "gateway_merchant_inactive" to ("درگاه فروشنده هنوز فعال نشده است؛ روش پرداخت دیگری انتخاب کن." to "The merchant gateway is inactive. Choose another payment method."),
        "gateway_contract_required" to ("فعال‌سازی قرارداد درگاه توسط مدیر لازم است." to "The merchant must activate the gateway contract."),
        "gateway_balance_low" to ("موجودی حساب فروشنده در درگاه کافی نیست؛ به پشتیبانی اطلاع بده." to "The merchant gateway balance is insufficient. Contact support."),
        "gateway_card_unavailable" to ("درگاه فعلاً کارت مقصد فعال ندارد؛ روش دیگری انتخاب کن." to "The gateway has no active destination card. Choose another method."),
        "gateway_temporarily_inactive" to ("درگاه موقتاً آمادهٔ پرداخت نیست؛ کمی بعد یا با روش دیگری تلاش کن." to "The gateway is temporarily unavailable. Try later or choose another method."),
        "gateway_order_conflict" to ("این سفارش در درگاه نیاز به بررسی دارد؛ دوباره پرداخت نکن و به پشتیبانی پیام بده." to "This payment needs review. Do not pay again; contact support."),
        "gateway_request_invalid" to ("درگاه اطلاعات پرداخت را نپذیرفت؛ به پشتیبانی اطلاع بده." to "The gateway rejected the payment details. Contact support."),
        "gateway_amount_invalid" to ("مبلغ این سفارش خارج از بازهٔ مجاز درگاه است؛ روش پرداخت دیگری انتخاب کن." to "This amount is outside the gateway limits. Choose another payment method."),
        "gateway_amount_mismatch" to ("مبلغ تأییدشده با سفارش یکسان نیست؛ دوباره پرداخت نکن و به پشتیبانی پیام بده." to "The verified amount does not match. Do not pay again; contact support."),
        "gateway_rate_limited" to ("درخواست‌ها زیاد بوده است؛ کمی صبر کن و دوباره وضعیت را بررسی کن." to "Too many requests. Wait briefly before checking again."),
        "payment_not_started" to ("هنوز وارد درگاه نشده‌ای؛ ابتدا دکمهٔ ورود به درگاه را بزن." to "Payment has not started. Open the gateway first."),
        "payment_expired" to ("مهلت پرداخت پایان یافته است؛ سفارش تازه ثبت کن." to "The payment expired. Create a new order."),
        "order_expired" to ("مهلت این سفارش پایان یافته است؛ سفارش تازه ثبت کن." to "This order expired. Create a new order."),
        "payment_reference_invalid" to ("شناسهٔ پرداخت در درگاه یافت نشد؛ به پشتیبانی اطلاع بده." to "The payment reference was not found. Contact support."),
        "payment_url_invalid" to ("لینک پرداخت معتبر نیست؛ دوباره تلاش کن یا به پشتیبانی اطلاع بده." to "The checkout link is invalid. Retry or contact support."),
        "payment_browser_unavailable" to ("مرورگری برای بازکردن درگاه پیدا نشد؛ یک مرورگر نصب یا فعال کن." to "No browser is available. Install or enable a browser."),
        "payment_processing" to ("آماده‌سازی پرداخت در حال انجام است؛ کمی بعد دوباره بررسی کن." to "Payment preparation is in progress. Check again shortly."),
    )

    /**
     * Looks the code up in the table and uses the Elvis fallback whenever the key is absent, so
     * the result is never null. For example, "too_large" returns the receipt-too-large pair.
     * "TOO_LARGE" or any unlisted code returns the could-not-reach-the-service pair, because
     * matching is exact. A caller therefore cannot tell from the result alone whether the code was
     * known.
     */
    fun message(code: String): Pair<String, String> = messages[code]
        ?: ("ارتباط با مدیریت NetBan انجام نشد؛ دوباره تلاش کن." to
            "Could not reach NetBan. Try again.")

    /**
     * Maps a payment-check result to display text. "paid" has its own success pair, which is not
     * stored in the table. "pending", "expired", "processing" and "not_started" delegate to
     * message() using codes that exist in the table, so they never reach the generic fallback.
     * Note that "expired" resolves to payment_expired, not order_expired. For example, "pending"
     * returns the payment-not-verified pair. Any other string, including unexpected server values,
     * yields a neutral status-updated pair rather than an error message.
     */
    fun paymentStatus(check: String): Pair<String, String> = when (check) {
        "paid" -> "پرداخت تأیید شد؛ وضعیت سفارش به‌روز شد." to
            "Payment verified. The order has been updated."
        "pending" -> message("payment_not_verified")
        "expired" -> message("payment_expired")
        "processing" -> message("payment_processing")
        "not_started" -> message("payment_not_started")
        else -> "وضعیت پرداخت به‌روز شد." to
            "Payment status updated."
    }
}
