//! EcoBridge 定价核心：读取 DataPacket 的 JSON，返回商品的新价格 (负值代表内部错误)。

use std::ffi::{c_char, c_void, CStr};

use serde::Deserialize;

/// 一天的毫秒数，tau 以天为单位。
const DAY_MILLIS: f64 = 86_400_000.0;

#[derive(Deserialize)]
#[serde(rename_all = "camelCase")]
struct Packet {
    base_price: f64,
    timestamp: i64,
    is_statutory_holiday: bool,
    history: Vec<Sale>,
    lambda: f64,
    delta: f64,
    tau: f64,
    parallel_threshold: i64,
}

#[derive(Deserialize)]
struct Sale {
    amount: f64,
    timestamp: i64,
}

/// 衰减后的出售量之和。
fn decayed_volume(sales: &[Sale], now: i64, tau: f64) -> f64 {
    sales
        .iter()
        .map(|s| s.amount * (-((now - s.timestamp) as f64) / (tau * DAY_MILLIS)).exp())
        .sum()
}

/// 记录数超过 parallelThreshold 时分块并行求和，否则单线程一次求和。
fn volume(p: &Packet) -> f64 {
    if (p.history.len() as i64) <= p.parallel_threshold {
        return decayed_volume(&p.history, p.timestamp, p.tau);
    }
    let threads = std::thread::available_parallelism().map_or(2, |n| n.get());
    let chunk = (p.history.len() + threads - 1) / threads;
    std::thread::scope(|scope| {
        let parts: Vec<_> = p
            .history
            .chunks(chunk)
            .map(|part| scope.spawn(move || decayed_volume(part, p.timestamp, p.tau)))
            .collect();
        parts.into_iter().map(|h| h.join().unwrap_or(f64::NAN)).sum()
    })
}

/// price = basePrice · (1 − delta · (1 − e^(−lambda · V)))，法定节假日 V 减半。
fn calculate(json: &str) -> f64 {
    let Ok(p) = serde_json::from_str::<Packet>(json) else {
        return -1.0;
    };
    let mut v = volume(&p);
    if p.is_statutory_holiday {
        v *= 0.5;
    }
    let price = p.base_price * (1.0 - p.delta * (1.0 - (-p.lambda * v).exp()));
    if price.is_finite() {
        price
    } else {
        -1.0
    }
}

// JNIEnv 函数表中的下标 (jni.h: JNINativeInterface_)。
const GET_STRING_UTF_CHARS: usize = 169;
const RELEASE_STRING_UTF_CHARS: usize = 170;

type JniEnv = *const *const *const c_void;
type GetStringUtfChars = extern "system" fn(JniEnv, *mut c_void, *mut u8) -> *const c_char;
type ReleaseStringUtfChars = extern "system" fn(JniEnv, *mut c_void, *const c_char);

/// RustCore.calculatePrice(String) 的本地实现。
#[no_mangle]
pub unsafe extern "system" fn Java_top_soldanix_ecobridge_bridge_RustCore_calculatePrice(
    env: JniEnv,
    _class: *mut c_void,
    input: *mut c_void,
) -> f64 {
    if input.is_null() {
        return -1.0;
    }
    let table = *env;
    let get: GetStringUtfChars = std::mem::transmute(*table.add(GET_STRING_UTF_CHARS));
    let release: ReleaseStringUtfChars = std::mem::transmute(*table.add(RELEASE_STRING_UTF_CHARS));
    let chars = get(env, input, std::ptr::null_mut());
    if chars.is_null() {
        return -1.0;
    }
    let price = CStr::from_ptr(chars).to_str().map_or(-1.0, calculate);
    release(env, input, chars);
    price
}
