package club.valtavio.schedule.entity.dto;

// 生成的entity和query的基类
public class BaseDTO {

}
